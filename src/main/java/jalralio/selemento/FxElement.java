/*
 * Contract for an element that pairs a Swing PanelElement with a JavaFX Scene, the InterfazFX that
 * drives its chart, and its currency pattern string.
 */
package jalralio.selemento;

import javafx.scene.Scene;

import jalralio.seventase.reportes.InterfazFX;

/**
 * Elemento cuyo contenido es una escena de JavaFX.
 */
public interface FxElement {

    /**
     * Construye la parte JavaFX; el anfitrión la llama tras entregar la base de datos.
     */
    void constructorFX();

    InterfazFX getInterfaz();

    PanelElement getElement();

    String getPattern();

    Scene getScene();
}
