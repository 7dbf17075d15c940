package jalralio.sutil.fx.control;

import java.util.ArrayList;

import javafx.geometry.Insets;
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

        checkBoxIgnorarColumnas.selectedProperty().addListener((ov, a, b) -> interfaz.getChartBuilder().setIgnorarTotales(b));
        // Las series se agregan de nuevo sin animación, para que tomen los colores
        // por defecto en su orden.
        botonReiniciarColores.setOnAction(event -> {
            ArrayList<XYChart.Series<String, Number>> series = new ArrayList<>(interfaz.getChartValue().getValue());
            boolean animada = interfaz.getChart().getAnimated();
            interfaz.getChart().setAnimated(false);
            interfaz.getChartValue().getValue().clear();
            interfaz.getChartValue().getValue().addAll(series);
            interfaz.getChart().setAnimated(animada);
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
