/*
 * Turns Data, DataName, DataTime or DataNameTime lists into chart series. Each generar method has
 * ChartEngine.agrupar sum the amounts per period and series. dibujar then sets the category axis
 * to the period names and writes one series per data series into the list held by chartValue. Some
 * settings persist between calls: the title prefix, whether to add a running-total series and
 * whether to label points. They are reapplied after every redraw through aplicarTotales and
 * setEtiquetas. Each point node is a Punto pane that can carry a label above it, and
 * analizeCollisionHover hides labels that overlap ones already placed once layout has run.
 */
package jalralio.smodulos.util;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.sutil.fx.chart.ChartEngine;
import jalralio.sutil.fx.util.Enumerators.Grafica;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Dibuja las series de la gráfica: una por serie de los datos, con sus montos sumados por periodo.
 * Las series se escriben en la lista de chartValue; las categorías del eje las fija el constructor.
 */
public class ChartBuilder {

    /**
     * Formats the amounts written on the point labels.
     */
    DecimalFormat                   dfm;
    /**
     * aplicarTotales and setEtiquetas work on chart.getData(), while dibujar writes into the list
     * from chartValue. Totals and labels therefore see the new series only when both are the same
     * list.
     */
    XYChart<String, Number>         chart;

    /**
     * Set through setKindTitle before generating, because dibujar reads it for the title and for
     * unnamed series.
     */
    String                          kindTitle = "";
    // Nombre de la serie sin nombre (el del tab).

    boolean                         ignorarTotales = true;
    // Sin la serie del total acumulado.

    boolean                         etiquetas = false;
    // Etiquetas con el monto sobre cada punto.

    boolean                         popover = false;
    // PopOver al pasar sobre los puntos.

    XYChart.Series<String, Number>  total;
    // Serie del total acumulado, si se muestra.

    public ChartBuilder(ChoiceBox<Grafica> choiceChart, DecimalFormat dfm, DatePicker inicio, DatePicker fin, SimpleBooleanProperty generar,
            XYChart<String, Number> chart, NumberAxis numberAxis, CategoryAxis categoryAxis, HBox contenedor) {
        this.dfm = dfm;
        this.chart = chart;
    }

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Generadores
 *
 */

    public void generarDataTime(ArrayList<DataTime> datos, LocalDate inicio, LocalDate fin, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.HORAS), chartValue, axis);
        // dibujar sets the title to kindTitle alone, so the hourly title with its date range has
        // to be set after dibujar returns.
        chart.setTitle(kindTitle + " por horas, " + rango(inicio, fin));
    }

    public void generarDataTimeName(ArrayList<DataNameTime> datos, LocalDate inicio, LocalDate fin, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.HORAS), chartValue, axis);
        chart.setTitle(kindTitle + " por horas, " + rango(inicio, fin));
    }

    public void generarAutomaticamente(ArrayList<Data> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        // ChartEngine chooses the grouping from the span between the earliest and latest data
        // dates.
        dibujar(ChartEngine.agrupar(datos, Modo.AUTOMATICO), chartValue, axis);
    }

    public void generarAutomaticamenteName(ArrayList<DataName> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.AUTOMATICO), chartValue, axis);
    }

    public void generarPorDias(ArrayList<Data> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.DIAS), chartValue, axis);
    }

    public void generarPorDiasNombres(ArrayList<DataName> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.DIAS), chartValue, axis);
    }

    public void generarPorSemanas(ArrayList<Data> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.SEMANAS), chartValue, axis);
    }

    public void generarPorSemanasNombres(ArrayList<DataName> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.SEMANAS), chartValue, axis);
    }

    /**
     * Por meses, bimestres, trimestres o semestres, según el modo.
     */
    public void generarPorMeses(ArrayList<Data> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis, Modo modo) {
        dibujar(ChartEngine.agrupar(datos, modo), chartValue, axis);
    }

    public void generarPorMesesNombre(ArrayList<DataName> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis, Modo modo) {
        dibujar(ChartEngine.agrupar(datos, modo), chartValue, axis);
    }

    public void generarPorAnios(ArrayList<Data> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.ANIOS), chartValue, axis);
    }

    public void generarPorAniosNombres(ArrayList<DataName> datos, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        dibujar(ChartEngine.agrupar(datos, Modo.ANIOS), chartValue, axis);
    }

    private static String rango(LocalDate inicio, LocalDate fin) {
        DateTimeFormatter dia = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // When inicio equals fin, only that one date is shown; otherwise the title reads
        // "dd/MM/yyyy al dd/MM/yyyy".
        return inicio.isEqual(fin) ? inicio.format(dia) : inicio.format(dia) + " al " + fin.format(dia);
    }

    /**
     * Fija las categorías (los periodos) y escribe una serie por serie de los datos.
     */
    private void dibujar(ChartEngine.Agrupados agrupados, ObservableValue<? extends ObservableList<XYChart.Series<String, Number>>> chartValue, CategoryAxis axis) {
        ObservableList<XYChart.Series<String, Number>> lista = chartValue.getValue();
        // The list is cleared and total is reset before anything else, so a redraw never keeps
        // series or a running total from the previous data.
        lista.clear();
        total = null;
        ArrayList<String> periodos = new ArrayList<>();
        // montos is a TreeMap keyed by period start, so the categories come out in time order. The
        // same position then stands for the same period in every series.
        agrupados.montos.keySet().forEach(inicio -> periodos.add(agrupados.getNombre(inicio)));
        axis.getCategories().setAll(periodos);
        // The label is the Modo's toString; for AUTOMATICO this is the mode agrupar actually
        // chose.
        axis.setLabel(agrupados.modo.toString());
        chart.setTitle(kindTitle);
        int i = 0;
        // series is a TreeMap keyed by index, so the i-th name matches slot i of every amount
        // array. For example, series {3: A, 7: B} gives slot 0 to A and slot 1 to B.
        for (String nombre : agrupados.series.values()) {
            // Copied into a local that is never reassigned so the lambda below can capture it.
            int serie = i++;
            ArrayList<Double> montos = new ArrayList<>();
            agrupados.montos.values().forEach(m -> montos.add(m[serie]));
            // A null name comes from plain Data or DataTime and takes kindTitle instead.
            lista.add(crearSerie(nombre == null ? kindTitle : nombre, periodos, montos));
        }
        // The previous nodes were discarded, so the running total and the labels are rebuilt for
        // the new series.
        aplicarTotales();
        if (etiquetas) {
            setEtiquetas(true);
        }
    }

    private XYChart.Series<String, Number> crearSerie(String nombre, List<String> periodos, List<Double> montos) {
        XYChart.Series<String, Number> serie = new XYChart.Series<>();
        serie.setName(nombre);
        for (int i = 0; i < periodos.size(); i++) {
            XYChart.Data<String, Number> dato = new XYChart.Data<>(periodos.get(i), montos.get(i));
            // Each point gets a Punto node so that setEtiquetas and analizeCollisionHover can find
            // it with instanceof. A period with no data for a series keeps 0 in its array, so
            // every series has one point per category.
            dato.setNode(new Punto());
            serie.getData().add(dato);
        }
        return serie;
    }

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Totales y etiquetas
 *
 */

    /**
     * Con una sola serie y sin ignorar totales, agrega la serie del total acumulado.
     */
    private void aplicarTotales() {
        ObservableList<XYChart.Series<String, Number>> lista = chart.getData();
        // The old total series is removed before counting, so it never counts as a second series.
        if (total != null) {
            lista.remove(total);
            total = null;
        }
        // The running total is added only when ignorarTotales is false and exactly one data series
        // remains; with two or more series, nothing is added.
        if (!ignorarTotales && lista.size() == 1) {
            ArrayList<String> periodos = new ArrayList<>();
            ArrayList<Double> acumulado = new ArrayList<>();
            double suma = 0;
            for (XYChart.Data<String, Number> dato : lista.get(0).getData()) {
                // Running sum in category order. For example, amounts 10, 5 and 20 give totals 10,
                // 15 and 35.
                suma += dato.getYValue().doubleValue();
                periodos.add(dato.getXValue());
                acumulado.add(suma);
            }
            total = crearSerie("Total acumulado", periodos, acumulado);
            lista.add(total);
        }
    }

    public void setKindTitle(String kindTitle) {
        this.kindTitle = kindTitle;
    }

    public void setIgnorarTotales(boolean ignorarTotales) {
        this.ignorarTotales = ignorarTotales;
        // Takes effect on the current chart at once. Labels are redone so that the points of a
        // newly added total series get them too.
        aplicarTotales();
        if (etiquetas) {
            setEtiquetas(true);
        }
    }

    public boolean isEtiquetas() {
        return etiquetas;
    }

    public boolean isPopover() {
        return popover;
    }

    /**
     * Muestra (o deja de poner) el monto sobre cada punto de la gráfica.
     */
    public void setEtiquetas(boolean etiquetas) {
        // Passing false only records the flag. Labels already on the points stay until dropHovers
        // clears them.
        this.etiquetas = etiquetas;
        if (etiquetas) {
            // Only Punto nodes can carry a label; any other node is skipped.
            chart.getData().forEach(serie -> serie.getData().forEach(dato -> {
                if (dato.getNode() instanceof Punto) {
                    ((Punto) dato.getNode()).setEtiqueta(dfm.format(dato.getYValue()));
                }
            }));
            // The overlap check needs the labels' final sizes and positions, so it waits for the
            // next layout pulse.
            analizeCollisionHover();
        }
    }

    /**
     * Quita las etiquetas de los puntos.
     */
    public void dropHovers() {
        chart.getData().forEach(serie -> serie.getData().forEach(dato -> {
            if (dato.getNode() instanceof Punto) {
                ((Punto) dato.getNode()).setEtiqueta(null);
            }
        }));
    }

    /**
     * Tras acomodar la gráfica, oculta las etiquetas que se encimen con una anterior.
     */
    public void analizeCollisionHover() {
        Scene scene = chart.getScene();
        // Without a scene there is no layout pulse to wait for, so overlapping labels all stay
        // visible.
        if (scene == null) {
            return;
        }
        scene.addPostLayoutPulseListener(new Runnable() {
            // Post-layout listeners fire on every pulse; this flag limits the check to a single
            // run.
            boolean revisado;

            @Override
            public void run() {
                if (revisado) {
                    return;
                }
                revisado = true;
                // Removal is posted as a later FX task instead of happening while this listener
                // runs. Until then, the flag turns any repeat call into a no-op.
                Platform.runLater(() -> scene.removePostLayoutPulseListener(this));
                ArrayList<Bounds> ocupados = new ArrayList<>();
                chart.getData().forEach(serie -> serie.getData().forEach(dato -> {
                    if (dato.getNode() instanceof Punto && ((Punto) dato.getNode()).etiqueta != null) {
                        Label etiqueta = ((Punto) dato.getNode()).etiqueta;
                        // Bounds are compared in scene coordinates, so labels from different
                        // points and series can be compared directly.
                        Bounds limites = etiqueta.localToScene(etiqueta.getBoundsInLocal());
                        // The first label placed wins: series order, then point order, decides
                        // which of two overlapping labels stays visible.
                        boolean encimada = ocupados.stream().anyMatch(limites::intersects);
                        etiqueta.setVisible(!encimada);
                        if (!encimada) {
                            ocupados.add(limites);
                        }
                    }
                }));
            }
        });
    }

    /**
     * Punto de la gráfica; su etiqueta va arriba de él sin cambiar su tamaño.
     */
    static class Punto extends StackPane {

        /**
         * Null when the point has no label; analizeCollisionHover reads this field directly.
         */
        Label                       etiqueta;

        void setEtiqueta(String texto) {
            getChildren().clear();
            etiqueta = null;
            if (texto != null) {
                etiqueta = new Label(texto);
                etiqueta.getStyleClass().add("etiqueta-punto");
                // Unmanaged, so the StackPane leaves the label out when computing its own size,
                // and the point marker keeps its size.
                etiqueta.setManaged(false);
                getChildren().add(etiqueta);
            }
            // Requests a layout pass so that layoutChildren positions the new label.
            requestLayout();
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            if (etiqueta != null) {
                etiqueta.autosize();
                // Centers the label horizontally and puts it 2 pixels above the top edge. The
                // negative y places it outside the pane's own bounds.
                etiqueta.relocate((getWidth() - etiqueta.getWidth()) / 2, -etiqueta.getHeight() - 2);
            }
        }
    }
}
