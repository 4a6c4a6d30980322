// Stand-in for the HighLight library (not served by any registry here): its callback interfaces.
package zhy.com.highlight.interfaces;

public interface HighLightInterface {

    /** Called when the highlight overlay is clicked. */
    interface OnClickCallback {
        void onClick();
    }
}
