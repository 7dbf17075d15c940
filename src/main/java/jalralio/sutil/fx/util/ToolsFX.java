/*
 * Pins a node to all four edges of its AnchorPane with the same offset, so it stretches with the
 * pane, inset by valor on every side.
 */
package jalralio.sutil.fx.util;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * Utilidades de JavaFX.
 */
public class ToolsFX {

    /**
     * Ancla el nodo a los cuatro lados de su AnchorPane.
     */
    public static void setAnchors(Node node, double valor) {
        AnchorPane.setTopAnchor(node, valor);
        AnchorPane.setRightAnchor(node, valor);
        AnchorPane.setBottomAnchor(node, valor);
        AnchorPane.setLeftAnchor(node, valor);
    }
}
