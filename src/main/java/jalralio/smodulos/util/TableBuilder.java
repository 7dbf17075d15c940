/*
 * Fills a TableView with the amounts grouped by ChartEngine.agrupar: a period column, one amount
 * column per series and one Fila per period. setTableCalculator should run first, so the table
 * allows multiple selection and stores its DecimalFormat under FORMATO. The listener from
 * getChangeListener then rewrites each amount header with the sum of the selected rows. llenar
 * detaches that listener while rebuilding and attaches it again at the end. It sizes each column
 * from its widest text, including the longest header the calculator can produce.
 */
package jalralio.smodulos.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.sutil.fx.chart.ChartEngine;
import jalralio.sutil.fx.interfaces.TableViewData;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Llena la tabla de estadísticas: una fila por periodo con su monto por serie.
 * La calculadora suma las filas seleccionadas en el encabezado de cada columna de montos.
 */
public class TableBuilder {

    /**
     * The format is stored in the table's own properties map, so the static listener can find it
     * starting from the table alone.
     */
    static final String FORMATO = "calculadora.formato";
    // Clave del DecimalFormat de la calculadora en las propiedades de la tabla.

    public static void generarDataTime(ArrayList<DataTime> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.HORAS), tabla, dfm, change);
    }

    public static void generarDataTimeName(ArrayList<DataNameTime> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.HORAS), tabla, dfm, change);
    }

    public static void generarAutomaticamente(ArrayList<Data> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.AUTOMATICO), tabla, dfm, change);
    }

    public static void generarAutomaticamenteName(ArrayList<DataName> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.AUTOMATICO), tabla, dfm, change);
    }

    public static void generarPorDias(ArrayList<Data> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.DIAS), tabla, dfm, change);
    }

    public static void generarPorDiasNombre(ArrayList<DataName> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.DIAS), tabla, dfm, change);
    }

    /**
     * Por meses, bimestres, trimestres o semestres, según el modo.
     */
    public static void generarPorMeses(ArrayList<Data> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change, Modo modo) {
        llenar(ChartEngine.agrupar(datos, modo), tabla, dfm, change);
    }

    public static void generarPorMesesNombre(ArrayList<DataName> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change, Modo modo) {
        llenar(ChartEngine.agrupar(datos, modo), tabla, dfm, change);
    }

    public static void generarPorAnios(ArrayList<Data> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.ANIOS), tabla, dfm, change);
    }

    public static void generarPorAniosNombre(ArrayList<DataName> datos, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        llenar(ChartEngine.agrupar(datos, Modo.ANIOS), tabla, dfm, change);
    }

    /**
     * Columnas "Periodo" y una por serie ("Monto" si no tiene nombre); una fila por periodo.
     */
    private static void llenar(ChartEngine.Agrupados agrupados, TableView<TableViewData> tabla, DecimalFormat dfm, ChangeListener<TableViewData> change) {
        // Detached first so that clearing the items and columns cannot run calcular on a
        // half-built table.
        tabla.getSelectionModel().selectedItemProperty().removeListener(change);
        tabla.getItems().clear();
        tabla.getColumns().clear();
        // The TreeMap order gives the rows in time order. Each Fila keeps the same double[] that
        // the grouping built.
        agrupados.montos.forEach((inicio, montos) -> tabla.getItems().add(new Fila(agrupados.getNombre(inicio), montos)));

        TableColumn<TableViewData, String> periodo = new TableColumn<>(agrupados.modo.toString());
        periodo.setCellValueFactory(celda -> new ReadOnlyStringWrapper(celda.getValue().getPeriodo()));
        ajustar(periodo, periodo.getText(), tabla);
        tabla.getColumns().add(periodo);
        int i = 0;
        for (String nombre : agrupados.series.values()) {
            int serie = i++;
            TableColumn<TableViewData, String> monto = new TableColumn<>(nombre == null ? "Monto" : nombre);
            // userData keeps the plain series name, so calcular rebuilds the header from it
            // instead of stacking sums onto the previous header.
            monto.setUserData(monto.getText());
            monto.setStyle("-fx-alignment: CENTER-RIGHT;");
            // serie is this column's slot in each row's valores array, following the TreeMap order
            // of the series.
            monto.setCellValueFactory(celda -> new ReadOnlyStringWrapper(dfm.format(celda.getValue().getValores()[serie])));
            // La suma de todas las filas es la más larga que la calculadora pone en el encabezado.
            ajustar(monto, conSuma(monto.getText(), tabla.getItems(), serie, dfm), tabla);
            tabla.getColumns().add(monto);
        }
        // Attached again only once every column exists, because calcular walks all columns from
        // index 1.
        tabla.getSelectionModel().selectedItemProperty().addListener(change);
    }

    /**
     * Ancho mínimo para que el encabezado (en negritas) y cada celda se lean enteros, más el
     * margen de la celda y la flecha de orden. Se da antes de poner la columna en la tabla, que
     * reparte su ancho entre las columnas solo al cambiar estas o su propio ancho.
     */
    private static void ajustar(TableColumn<TableViewData, String> columna, String encabezado, TableView<TableViewData> tabla) {
        // Text is measured with the default font's family and size; a different font set by a
        // stylesheet is not taken into account.
        double ancho = ancho(encabezado, FontWeight.BOLD);
        for (TableViewData fila : tabla.getItems()) {
            // Each cell's text is built with the column's own value factory, so the factory must
            // be set before ajustar is called.
            ancho = Math.max(ancho, ancho(columna.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(tabla, columna, fila)).getValue(), FontWeight.NORMAL));
        }
        // The extra 20 pixels cover the cell padding and the sort arrow. For example, a header 80
        // wide and cells up to 95 wide give a minimum width of 115.
        columna.setMinWidth(ancho + 20);
    }

    private static double ancho(String texto, FontWeight peso) {
        Text medida = new Text(texto);
        medida.setFont(Font.font(Font.getDefault().getFamily(), peso, Font.getDefault().getSize()));
        return medida.getLayoutBounds().getWidth();
    }

    /**
     * Al cambiar la selección, la calculadora suma las filas seleccionadas.
     */
    public static ChangeListener<TableViewData> getChangeListener() {
        // One listener can serve any table: it reaches the table through the property's bean,
        // which is the selection model. This works only when it is added to selectedItemProperty
        // of a TableView selection model.
        return (ov, anterior, nuevo) -> calcular(((TableView.TableViewSelectionModel<?>) ((ReadOnlyProperty<?>) ov).getBean()).getTableView());
    }

    /**
     * Selección de varias filas, cuyas sumas se muestran con el formato dado.
     */
    public static void setTableCalculator(TableView<TableViewData> tabla, DecimalFormat dfm) {
        tabla.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Constrained resizing spreads the table's width over its columns without going below the
        // minimum widths set by ajustar.
        tabla.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabla.getProperties().put(FORMATO, dfm);
    }

    private static void calcular(TableView<?> tabla) {
        // Set by setTableCalculator; it is needed whenever any row is selected.
        DecimalFormat dfm = (DecimalFormat) tabla.getProperties().get(FORMATO);
        List<?> filas = tabla.getSelectionModel().getSelectedItems();
        // Column 0 is the period, so column i holds series slot i-1. For example, with columns
        // Periodo, A and B, selecting rows whose A values are 2 and 3 sets A's header to "A (Σ
        // 5)", formatted by dfm.
        for (int i = 1; i < tabla.getColumns().size(); i++) {
            TableColumn<?, ?> columna = tabla.getColumns().get(i);
            columna.setText(conSuma(columna.getUserData(), filas, i - 1, dfm));
        }
    }

    /**
     * El encabezado de la columna de montos con la suma de la serie en las filas dadas.
     */
    private static String conSuma(Object nombre, List<?> filas, int serie, DecimalFormat dfm) {
        double suma = filas.stream().mapToDouble(fila -> ((TableViewData) fila).getValores()[serie]).sum();
        // With no rows, the header is just the name, so clearing the selection restores the plain
        // headers.
        return nombre + (filas.isEmpty() ? "" : " (Σ " + dfm.format(suma) + ")");
    }

    /**
     * Fila de la tabla.
     */
    static class Fila implements TableViewData {

        String                      periodo;
        double[]                    valores;

        Fila(String periodo, double[] valores) {
            this.periodo = periodo;
            // The array is the same one held by the Agrupados it came from; it is not copied.
            this.valores = valores;
        }

        @Override
        public String getPeriodo() {
            return periodo;
        }

        @Override
        public double[] getValores() {
            return valores;
        }
    }
}
