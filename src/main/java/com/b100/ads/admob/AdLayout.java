/*
 * Parses a JSON layout description into a tree of plain objects used to build native ad views.
 * ViewNode reads a required type, one Props and a recursive children array, and Props in turn owns
 * a Layout and a Padding. Every field falls back to a default when its key is missing, and Props,
 * Layout and Padding each treat a null object as empty, so a node without props still gets a full
 * set of values.
 */
package com.b100.ads.admob;

import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLayout {
    /**
     * This is padding for the four sides, and any side whose key is absent or not a number gets 0.
     */
    public static class Padding {
        public int top;
        public int right;
        public int bottom;
        public int left;

        public Padding(JSONObject o) {
            // optJSONObject returns null for a missing or non-object key, so this guard lets
            // callers pass that result straight in.
            if (o == null) o = new JSONObject();
            this.top = o.optInt("top", 0);
            this.right = o.optInt("right", 0);
            this.bottom = o.optInt("bottom", 0);
            this.left = o.optInt("left", 0);
        }
    }

    /**
     * Sizing, margins, gravity, weight and offsets for one view.
     */
    public static class Layout {
        public int width;
        public int height;
        public int marginTop;
        public int marginRight;
        public
        int
                marginBottom;
        public int marginLeft;
        public int gravity;
        public float weight;
        public int offsetX;
        public int offsetY;

        public Layout(JSONObject o) {
            if (o == null) o = new JSONObject();

            // A missing width or height becomes LinearLayout.LayoutParams.WRAP_CONTENT rather than
            // a fixed size, so a bare node sizes to its content.
            this.width = o.optInt(
                    "width", LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.height = o.optInt(
                    "height", LinearLayout.LayoutParams.WRAP_CONTENT
            );
            this.marginTop = o.optInt(
                    "marginTop", 0
            );
            this.marginRight = o.optInt(
                    "marginRight", 0
            );
            this.marginBottom = o.optInt(
                    "marginBottom", 0
            );
            this.marginLeft = o.optInt(
                    "marginLeft", 0
            );
            this.gravity = o.optInt("gravity", Gravity.NO_GRAVITY);
            // optDouble returns a double, which is narrowed to float; the default of 0 gives the
            // view no share of extra space.
            this.weight = (float) o.optDouble("weight", 0.0);

            // Both offsets default to 0, which means no shift.
            this.offsetX = o.optInt("offsetX", 0);
            this.offsetY = o.optInt("offsetY", 0);
        }

    }

    /**
     * This holds all style and content settings of one node; any field whose key is missing keeps
     * the default set in the constructor.
     */
    public static class Props {
        public Layout layout;
        public Padding padding;
        public String backgroundColor;
        public int cornerRadius;
        public int textSize;
        public String textColor;
        public int typeface;
        public String
                text;
        public String
                assetId;
        public String
                orientation; // "horizontal" or "vertical"

        public int gravity;

        public int countdownSeconds;   // 초 단위, -1일 때 비활성화

        public boolean useBlurBackground;

        public float scaleX;
        public float scaleY;

        public int maxLines; // 0 이면 무제한

        public String outlineColor;
        public int outlineWidth;

        public int elevation;
        public String shadowColor;
        public float shadowRadius;
        public float shadowDx;
        public float shadowDy;

        public Props(JSONObject o) {
            if (o == null) o = new JSONObject();

            // Layout and padding are always built, even when their keys are absent, so neither is
            // ever null after construction.
            this.layout = new Layout(o.optJSONObject("layout"));
            this.padding = new Padding(o.optJSONObject("padding"));
            // String fields with a null fallback stay null when their key is missing, so readers
            // must check them before use.
            this.backgroundColor = o.optString(
                    "backgroundColor", null
            );
            this.cornerRadius = o.optInt("cornerRadius", 0);

            this.textSize = o.optInt("textSize", 14);
            // Text defaults to size 14, colour "#000000" and typeface 0.
            this.textColor = o.optString("textColor", "#000000");
            this.typeface = o.optInt("typeface", 0);
            this.text = o.optString("text", null);
            this.assetId = o.optString("assetId", null);
            this.orientation = o.optString(
                    "orientation", "vertical"
            );

            this.gravity = o.optInt("gravity", Gravity.NO_GRAVITY);

            this.countdownSeconds = o.optInt("countdownSeconds", -1);

            // The blur background is on unless the JSON explicitly sets it to false.
            this.useBlurBackground = o.optBoolean(
                    "useBlurBackground", true
            );

            // Both scales default to 1.0, so leaving out the keys leaves the size unchanged.
            this.scaleX = (float) o.optDouble("scaleX", 1.0);
            this.scaleY = (float) o.optDouble("scaleY", 1.0);

            this.maxLines = o.optInt("maxLines", 0);

            this.outlineColor = o.optString(
                    "outlineColor", null
            );
            this.outlineWidth = o.optInt("outlineWidth", 0);

            this.elevation = o.optInt("elevation", 0);
            this.shadowColor = o.optString(
                    "shadowColor", null
            );
            this.shadowRadius = (float) o.optDouble(
                    "shadowRadius", 0.0
            );
            this.shadowDx = (float) o.optDouble(
                    "shadowDx", 0.0
            );
            this.shadowDy = (float) o.optDouble(
                    "shadowDy", 0.0
            );
        }
    }

    /**
     * One node of the view tree, with a type, its props and its child nodes.
     */
    public static class ViewNode {
        public String type;
        public Props props;
        public List<ViewNode> children;

        /**
         * Unlike the other constructors, this one has no null guard: o must be non-null, and
         * getString throws if "type" is missing.
         */
        public ViewNode(JSONObject o) throws Exception {
            this.type = o.getString("type");
            this.props = new Props(o.optJSONObject(
                    "props"));
            this.children = new ArrayList<>();

            // Children are parsed depth-first by recursion, and a failure in any child throws out
            // of the whole parse; a node with no array keeps an empty, non-null list.
            JSONArray arr = o.optJSONArray("children");

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    children.add(new ViewNode(
                            arr.getJSONObject(i)
                    ));
                }
            }
        }
    }
}
