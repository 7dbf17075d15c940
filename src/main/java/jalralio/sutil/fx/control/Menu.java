/*
 * Settings panel for the chart: five check boxes and a reset-colours button stacked vertically. It
 * wires two controls itself: it forwards the ignore-totals box to the interface's chart builder
 * and recolours the series when the button is pressed. The other check boxes are exposed through
 * getters so the interface that shows the panel can wire them. The animations box starts from the
 * interface's current setting.
 */
package jalralio.sutil.fx.control;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import jalralio.seventase.reportes.InterfazFX;

/**
 * Menú de configuración de la gráfica. Él mismo conecta "Ignorar columnas totales" y
 * "Reiniciar colores"; las demás casillas las conecta la interfaz que lo muestra.
 */
public class Menu extends VBox {

    CheckBox                        checkBoxLabels = new CheckBox("Etiquetas");
    CheckBox                        checkBoxValores = new CheckBox("Valores al pasar el puntero");
    CheckBox                        checkBoxAnimaciones = new CheckBox("Animaciones");
    CheckBox                        checkBoxTotales = new CheckBox("Totales");
    CheckBox                        checkBoxIgnorarColumnas = new CheckBox("Ignorar columnas totales");
    Button                          botonReiniciarColores = new Button("Reiniciar colores");

    public Menu(InterfazFX interfaz) {
        super(10);
        getStyleClass().add("menu-grafica");
        setPadding(new Insets(10));
        setMinWidth(220);
        checkBoxAnimaciones.setSelected(interfaz.isAnimaciones());
        checkBoxIgnorarColumnas.setSelected(true);
        getChildren().addAll(new Label("Configuración"), checkBoxLabels, checkBoxValores, checkBoxAnimaciones,
                checkBoxTotales, checkBoxIgnorarColumnas, botonReiniciarColores);

        // Passes the new value b straight to the chart builder. The box starts selected, so this
        // first runs when the user clears it.
        checkBoxIgnorarColumnas.selectedProperty().addListener((ov, a, b) -> interfaz.getChartBuilder().setIgnorarTotales(b));
        // Con animaciones, la gráfica da a las series nuevas colores que siguen a los anteriores;
        // aquí cada serie (línea, puntos y leyenda) vuelve al color por defecto de su lugar.
        botonReiniciarColores.setOnAction(event -> {
            XYChart<String, Number> chart = interfaz.getChart();
            for (int i = 0; i < chart.getData().size(); i++) {
                for (Node nodo : chart.lookupAll(".series" + i)) {
                    // Drops every default-color class first, so a node never carries two competing
                    // colours.
                    nodo.getStyleClass().removeIf(clase -> clase.startsWith("default-color"));
                    // Wraps at eight, the number of default-color classes in the Modena
                    // stylesheet. For example, series 9 gets default-color1.
                    nodo.getStyleClass().add("default-color" + (i % 8));
                }
            }
        });
    }

    public CheckBox getCheckBoxLabels() {
        return checkBoxLabels;
    }

    public CheckBox getCheckBoxValores() {
        return checkBoxValores;
    }

    public CheckBox getCheckBoxAnimaciones() {
        return checkBoxAnimaciones;
    }

    public CheckBox getCheckBoxTotales() {
        return checkBoxTotales;
    }

    public CheckBox getCheckBoxIgnorarColumnas() {
        return checkBoxIgnorarColumnas;
    }

    public Button getBotonReiniciarColores() {
        return botonReiniciarColores;
    }
}
