/*
 * Sets Modena as the JavaFX user-agent stylesheet only when none is set, so a stylesheet chosen
 * earlier is kept.
 */
package jalralio.sutil.fx.css;

import javafx.application.Application;

/**
 * Utilidades de estilos de JavaFX.
 */
public class JavaFXCssUtil {

    /**
     * Asegura que el entorno use la hoja de estilos Modena cuando no hay otra.
     */
    public static void checkEnvironment() {
        if (Application.getUserAgentStylesheet() == null) {
            Application.setUserAgentStylesheet(Application.STYLESHEET_MODENA);
        }
    }
}
