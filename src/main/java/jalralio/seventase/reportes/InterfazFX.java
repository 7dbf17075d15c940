/*
 * Describes a statistics view made of a chart, its companion table and its toolbar controls, and
 * supplies default behavior wired only through the getters. Implementers provide the nodes, axes,
 * date picker, day selector, currency DecimalFormat and ChartBuilder. The defaults then style the
 * chart, format the axis, copy table rows, clear the view and filter Data lists by date. Defaults
 * that touch live scene nodes must run on the JavaFX application thread.
 */
package jalralio.seventase.reportes;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.StringConverter;

import javax.swing.JFrame;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.util.ChartBuilder;
import jalralio.sutil.fx.control.ChartDatePicker;
import jalralio.sutil.fx.control.Menu;
import jalralio.sutil.fx.interfaces.TableViewData;
import jalralio.sutil.fx.util.Enumerators.Grafica;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Interfaz JavaFX de un módulo de estadísticas: una gráfica, su tabla y sus controles.
 * Los métodos por defecto trabajan con los getters de la interfaz.
 */
public interface InterfazFX {

    XYChart<String, Number> getChart();

    TableView<TableViewData> getTabla();

    TableView<TableViewData> getTable();

    void selectChart();

    void menu();

    CategoryAxis getCategoryAxis();

    NumberAxis getNumberAxis();

    HBox getToolBar();

    HBox getChartContainer();

    Modo getLastModo();

    ChartBuilder getChartBuilder();

    ChartDatePicker getPicker();

    ChoiceBox<Integer> getChoiceDia();

    boolean isPorHoras();

    void setPorHoras(boolean porHoras);

    boolean isAnimaciones();

    javafx.beans.value.ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> getChartValue();

    Menu getMenu();

    Pane getRoot();

    TabPane getTabPaneContenido();

    JFrame getMainFrame();

    DecimalFormat getPattern();

    SimpleBooleanProperty getProperty();

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Métodos por defecto
 *
 */

    /**
     * Fija 'porHoras' al buscar: la gráfica va por horas si el rango es de un día o el modo es HORAS.
     */
    default void setPorHoras() {
        // With the picker set from the 5th to the 5th, the result is true whatever the mode; with
        // a one-week range, it is true only when the last mode was HORAS.
        setPorHoras(getPicker().getFechaInicial().isEqual(getPicker().getFechaFinal()) || getLastModo() == Modo.HORAS);
    }

    default void initChartChoice(ChoiceBox<Grafica> choice) {
        choice.getItems().setAll(Grafica.values());
    }

    /**
     * Dibuja la gráfica con el tipo elegido: sin puntos, sin líneas o con ambos.
     */
    default void mutateChart(ChoiceBox<Grafica> choice) {
        ObservableList<String> clases = getChart().getStyleClass();
        // Both marker classes are removed first so switching types never leaves the previous class
        // behind. A choice other than LINEAS or PUNTOS ends with neither class, so both lines and
        // points show.
        clases.removeAll("sin-lineas", "sin-puntos");
        // Se lee por índice: al avisar del índice nuevo, el elemento seleccionado aún es el anterior.
        Grafica grafica = choice.getItems().get(choice.getSelectionModel().getSelectedIndex());
        if (grafica == Grafica.LINEAS) {
            clases.add("sin-puntos");
        } else if (grafica == Grafica.PUNTOS) {
            clases.add("sin-lineas");
        }
    }

    /**
     * Menú de la tabla: copiar las filas seleccionadas.
     */
    default void setContextMenuTable(TableView<TableViewData> tabla) {
        MenuItem copiar = new MenuItem("Copiar selección");
        copiar.setOnAction(event -> {
            ClipboardContent contenido = new ClipboardContent();
            // Each selected row becomes its period followed by each value formatted with the
            // currency pattern, separated by tabs, and rows are joined by newlines so spreadsheets
            // paste them into cells. A row with two values yields the period, a tab, the first
            // value, a tab and the second value.
            contenido.putString(tabla.getSelectionModel().getSelectedItems().stream()
                    .map(fila -> fila.getPeriodo() + "\t" + java.util.Arrays.stream(fila.getValores()).mapToObj(getPattern()::format).collect(Collectors.joining("\t")))
                    .collect(Collectors.joining("\n")));
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(contenido);
        });
        tabla.setContextMenu(new ContextMenu(copiar));
    }

    /**
     * Los montos del eje se muestran con el patrón de moneda.
     */
    default void setUpAxis() {
        getNumberAxis().setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number numero) {
                return getPattern().format(numero);
            }

            @Override
            public Number fromString(String texto) {
                // Unparseable text maps to 0 instead of throwing, so a bad label never breaks the
                // axis.
                try {
                    return getPattern().parse(texto);
                } catch (ParseException ex) {
                    return 0;
                }
            }
        });
    }

    default void loadCss() {
        // Each call appends another copy of the stylesheet to the root's list. If estadisticas.css
        // is absent next to InterfazFX, getResource returns null and this line throws a
        // NullPointerException.
        getRoot().getStylesheets().add(InterfazFX.class.getResource("estadisticas.css").toExternalForm());
    }

    /**
     * Vacía la gráfica (series, categorías y etiquetas) y la tabla.
     */
    default void clean() {
        // Hover labels are dropped first. The series list is then cleared through the chart's
        // observable value, and the category axis is emptied so old period names do not linger.
        // Table rows and columns go last, so the next search can rebuild the columns.
        getChartBuilder().dropHovers();
        getChartValue().getValue().clear();
        getCategoryAxis().getCategories().clear();
        getTable().getItems().clear();
        getTable().getColumns().clear();
    }

    /**
     * Quita todo lo generado: ya no hay gráfica por horas.
     */
    default void drop() {
        clean();
        // Unlike clean, this also resets the hour flag to false.
        setPorHoras(false);
    }

    /**
     * Los datos de cada mes hasta el día elegido en choiceDia.
     */
    default <T extends Data> ArrayList<T> limitar(ArrayList<T> datos) {
        // The selected Integer is unboxed, so having nothing chosen in choiceDia throws a
        // NullPointerException. With day 15, every record dated the 1st to the 15th of any month
        // is kept, and the 16th onward is dropped.
        int dia = getChoiceDia().getSelectionModel().getSelectedItem();
        return datos.stream().filter(d -> d.getDate().getDayOfMonth() <= dia).collect(Collectors.toCollection(ArrayList::new));
    }

    default ArrayList<DataName> limitarName(ArrayList<DataName> datos) {
        return limitar(datos);
    }

    /**
     * Los datos de los días del rango.
     */
    default <T extends Data> ArrayList<T> dropToDay(ArrayList<T> datos, LocalDate inicio, LocalDate fin) {
        // Both ends are inclusive: with inicio and fin both on the 5th, only records dated the 5th
        // remain. Records keep their original order.
        return datos.stream().filter(d -> !d.getDate().isBefore(inicio) && !d.getDate().isAfter(fin)).collect(Collectors.toCollection(ArrayList::new));
    }

    default ArrayList<DataName> dropToDayName(ArrayList<DataName> datos, LocalDate inicio, LocalDate fin) {
        return dropToDay(datos, inicio, fin);
    }
}
