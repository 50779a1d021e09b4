/*
 * Declares callbacks that report an init result and paid events as JSON.
 */
package com.alroto.adMyb;

public class AdMyb {

    public interface InitCallback {
        void onResult(boolean success);
        void onPaid(String paidEventJson);
    }
}
