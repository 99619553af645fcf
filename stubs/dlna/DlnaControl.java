/*
 * Stand-in for the DLNA layer, which finds media renderers on the network and drives them:
 * no device is rebuilt here. The renderers are named by the system property dlna.renderers
 * (comma-separated; none when unset), and the text that a renderer reports when asked to play
 * is the property dlna.reply.<name> (blank when unset).
 */
package dlna;

import java.util.ArrayList;

public class DlnaControl {

    public static ArrayList<String> searchRenderers() {
        ArrayList<String> renderers = new ArrayList<String>();
        for (String name : System.getProperty("dlna.renderers", "").split(",")) {
            if (!name.trim().isEmpty())
                renderers.add(name.trim());
        }
        return renderers;
    }

    public static String play(String renderer) {
        return System.getProperty("dlna.reply." + renderer, "");
    }
}
