/*
 * Shared chart helpers. agrupar turns Data, DataName, DataTime or DataNameTime lists into an
 * Agrupados: period starts kept in a TreeMap, each with an amount array indexed by series
 * position, plus the resolved mode used to name the periods. getModo picks the grouping for the
 * automatic mode from the span of dates. getInicioPeriodo and getNombrePeriodo map a date to its
 * period start and its label. The PopOver helpers attach hover and click handlers to the point
 * nodes that already exist, and getInputStream renders a node to PNG bytes on the JavaFX thread.
 */
package jalralio.sutil.fx.chart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.sutil.fx.PopOver;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Utilidades de las gráficas: periodos, modo automático, PopOver de los puntos e imagen.
 */
public class ChartEngine {

    static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Spanish month name followed by the year.
     */
    static final DateTimeFormatter MES = DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("es", "MX"));

    /**
     * Agrupación que conviene al lapso entre dos fechas (unos 31 puntos como máximo).
     */
    public static Modo getModo(LocalDate inicio, LocalDate fin) {
        // Counts the days between the two dates without counting fin. The thresholds are roughly
        // one month, a quarter, a year, and two, three and five years. For example, a 40-day span
        // gives SEMANAS, about six weekly points.
        long dias = ChronoUnit.DAYS.between(inicio, fin);
        if (dias <= 31) {
            return Modo.DIAS;
        } else if (dias <= 92) {
            return Modo.SEMANAS;
        } else if (dias <= 366) {
            return Modo.MESES;
        } else if (dias <= 731) {
            return Modo.BIMESTRES;
        } else if (dias <= 1096) {
            return Modo.TRIMESTRES;
        } else if (dias <= 1827) {
            return Modo.SEMESTRES;
        }
        return Modo.ANIOS;
    }

    /**
     * Primer día del periodo del modo (semana desde el lunes, mes, bimestre...) que contiene la fecha.
     */
    public static LocalDate getInicioPeriodo(LocalDate fecha, Modo modo) {
        switch (modo) {
            case SEMANAS:
                return fecha.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MESES:
                return fecha.withDayOfMonth(1);
            case BIMESTRES:
                // Integer division snaps the month back to the start of its group. For month 8:
                // (7/2)*2+1 = 7 for bimestres, (7/3)*3+1 = 7 for trimestres and (7/6)*6+1 = 7 for
                // semestres. DIAS, HORAS and AUTOMATICO fall to the default and keep the date
                // unchanged.
                return LocalDate.of(fecha.getYear(), (fecha.getMonthValue() - 1) / 2 * 2 + 1, 1);
            case TRIMESTRES:
                return LocalDate.of(fecha.getYear(), (fecha.getMonthValue() - 1) / 3 * 3 + 1, 1);
            case SEMESTRES:
                return LocalDate.of(fecha.getYear(), (fecha.getMonthValue() - 1) / 6 * 6 + 1, 1);
            case ANIOS:
                return fecha.withDayOfYear(1);
            default:
                return fecha;
        }
    }

    /**
     * Nombre del periodo del modo que empieza en la fecha.
     */
    public static String getNombrePeriodo(LocalDate inicio, Modo modo) {
        int mes = inicio.getMonthValue();
        switch (modo) {
            case SEMANAS:
                return "Sem. " + inicio.format(DIA);
            case MESES:
                return inicio.format(MES);
            case BIMESTRES:
                // The period number comes from the start month. For month 7, the bimestre is
                // (7+1)/2 = 4, the trimestre (7+2)/3 = 3 and the semestre (7+5)/6 = 2.
                return "Bimestre " + ((mes + 1) / 2) + " " + inicio.getYear();
            case TRIMESTRES:
                return "Trimestre " + ((mes + 2) / 3) + " " + inicio.getYear();
            case SEMESTRES:
                return "Semestre " + ((mes + 5) / 6) + " " + inicio.getYear();
            case ANIOS:
                return String.valueOf(inicio.getYear());
            default:
                return inicio.format(DIA);
        }
    }

    /**
     * Nombre de una hora: "HH:00", con el día delante si el rango abarca varios días.
     */
    public static String getNombreHora(LocalDateTime hora, boolean conDia) {
        // With conDia the label adds day and month but not the year.
        return hora.format(DateTimeFormatter.ofPattern(conDia ? "dd/MM HH:00" : "HH:00"));
    }

    /**
     * Montos de una lista de datos (Data, DataName, DataTime o DataNameTime) sumados por periodo y serie.
     */
    public static class Agrupados {

        public Modo                 modo;
        // Modo de los periodos; el automático ya resuelto.

        public boolean              conDia;
        // Las horas abarcan más de un día.

        public final TreeMap<Integer, String> series = new TreeMap<>();
        // Índice y nombre de cada serie (null para los datos sin nombre).

        public final TreeMap<LocalDateTime, double[]> montos = new TreeMap<>();
        // Inicio de cada periodo y su monto por serie, en el orden de las series.

        public String getNombre(LocalDateTime periodo) {
            // HORAS keeps the full time in the label; every other mode names the period from its
            // date alone.
            return modo == Modo.HORAS ? getNombreHora(periodo, conDia) : getNombrePeriodo(periodo.toLocalDate(), modo);
        }
    }

    /**
     * Agrupa los datos por los periodos del modo (HORAS para los datos por hora).
     */
    public static Agrupados agrupar(List<?> datos, Modo modo) {
        Agrupados agrupados = new Agrupados();
        ArrayList<LocalDateTime> fechas = new ArrayList<>();
        for (Object dato : datos) {
            // Data dates become midnight. DataName extends Data and DataNameTime extends DataTime,
            // so these two casts cover all four types.
            fechas.add(dato instanceof Data ? ((Data) dato).getDate().atStartOfDay() : ((DataTime) dato).getTime());
            // This first pass registers every series before any amount is added, so each amount
            // array can be sized to the final series count. Plain data all land in series 0 with a
            // null name.
            agrupados.series.put(getIndice(dato), dato instanceof DataName ? ((DataName) dato).getNombre()
                    : dato instanceof DataNameTime ? ((DataNameTime) dato).getNombre() : null);
        }
        if (modo == Modo.AUTOMATICO) {
            // An empty list falls back to DIAS, because min and max need at least one element.
            modo = fechas.isEmpty() ? Modo.DIAS : getModo(Collections.min(fechas).toLocalDate(), Collections.max(fechas).toLocalDate());
        }
        agrupados.modo = modo;
        // Counts the distinct calendar days among all the dates, whatever the mode.
        agrupados.conDia = fechas.stream().map(LocalDateTime::toLocalDate).distinct().count() > 1;
        for (int i = 0; i < datos.size(); i++) {
            Object dato = datos.get(i);
            // For hours, the exact time is truncated to the hour. Other modes map the date to its
            // period start at midnight; DIAS uses getInicioPeriodo's default case, so each day is
            // its own period.
            LocalDateTime periodo = modo == Modo.HORAS ? fechas.get(i).truncatedTo(ChronoUnit.HOURS)
                    : getInicioPeriodo(fechas.get(i).toLocalDate(), modo).atStartOfDay();
            // The slot is the series index's position among the sorted indices, since headMap
            // counts the smaller ones. For example, indices 2, 5 and 9 map to slots 0, 1 and 2.
            // New arrays start at zeros, so a period with no data for a series keeps 0 in that
            // slot.
            agrupados.montos.computeIfAbsent(periodo, p -> new double[agrupados.series.size()])[agrupados.series.headMap(getIndice(dato)).size()]
                    += dato instanceof Data ? ((Data) dato).getMoney() : ((DataTime) dato).getDinero();
        }
        return agrupados;
    }

    private static int getIndice(Object dato) {
        // Plain Data and DataTime all share index 0.
        return dato instanceof DataName ? ((DataName) dato).getIndex() : dato instanceof DataNameTime ? ((DataNameTime) dato).getIndex() : 0;
    }

    /**
     * Al pasar el puntero sobre un punto, el PopOver muestra su serie, periodo y monto.
     */
    public static void addShowPopOver(XYChart<String, Number> chart, DecimalFormat dfm, PopOver pop, Label label) {
        // The same label and PopOver serve every point; only the text changes on each hover.
        label.setPadding(new Insets(8));
        chart.getData().forEach(serie -> serie.getData().forEach(dato -> {
            Node nodo = dato.getNode();
            if (nodo != null) {
                // Handlers are bound to the nodes present now, so points created by a later redraw
                // need this call again.
                nodo.setOnMouseEntered(event -> {
                    label.setText(serie.getName() + "\n" + dato.getXValue() + "\n" + dfm.format(dato.getYValue()));
                    mostrar(pop, label, nodo);
                });
                nodo.setOnMouseExited(event -> pop.hide());
            }
        }));
    }

    public static void removeShowPopOver(XYChart<String, Number> chart) {
        chart.getData().forEach(serie -> serie.getData().forEach(dato -> {
            if (dato.getNode() != null) {
                dato.getNode().setOnMouseEntered(null);
                dato.getNode().setOnMouseExited(null);
            }
        }));
    }

    /**
     * Al hacer clic en un punto, el PopOver muestra su monto y su parte del total de la serie.
     */
    public static void addExtras(XYChart<String, Number> chart, DecimalFormat dfm, PopOver pop, Label label) {
        label.setPadding(new Insets(8));
        chart.getData().forEach(serie -> {
            // Each series total is computed once, when the handlers are attached, and is not
            // updated if the data changes later.
            double total = serie.getData().stream().mapToDouble(dato -> dato.getYValue().doubleValue()).sum();
            serie.getData().forEach(dato -> {
                if (dato.getNode() != null) {
                    // The share is 0 when the series sums to 0, which avoids dividing by zero. For
                    // example, 25 out of a total of 200 shows 12.5 %.
                    dato.getNode().setOnMouseClicked(event -> {
                        label.setText(serie.getName() + " - " + dato.getXValue() + "\nMonto: " + dfm.format(dato.getYValue())
                                + "\nTotal: " + dfm.format(total)
                                + String.format("\n%% del total: %.1f %%", total == 0 ? 0 : dato.getYValue().doubleValue() * 100 / total));
                        mostrar(pop, label, dato.getNode());
                    });
                }
            });
        });
    }

    /**
     * Muestra la etiqueta en el PopOver con la punta arriba del punto: si la ventana del PopOver
     * cubriera el punto, el puntero saldría de él y el PopOver se cerraría.
     */
    private static void mostrar(PopOver pop, Label label, Node nodo) {
        pop.setContentNode(label);
        Bounds limites = nodo.localToScreen(nodo.getBoundsInLocal());
        // Anchored in screen coordinates, at the node's horizontal center and 20 pixels above its
        // top edge.
        pop.show(nodo, limites.getCenterX(), limites.getMinY() - 20);
    }

    /**
     * Imagen PNG del nodo; la toma en el hilo de JavaFX aunque se llame desde otro.
     */
    public static InputStream getInputStream(Node node) {
        // snapshot must run on the JavaFX thread; the FutureTask lets a caller on another thread
        // wait for the result.
        FutureTask<WritableImage> foto = new FutureTask<>(() -> node.snapshot(null, null));
        if (Platform.isFxApplicationThread()) {
            // On the FX thread the task runs inline. Posting it with runLater and then waiting in
            // get would block the very thread that has to run it.
            foto.run();
        } else {
            Platform.runLater(foto);
        }
        try {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            // get blocks until the snapshot exists. The image is converted for ImageIO and encoded
            // as PNG in memory.
            ImageIO.write(SwingFXUtils.fromFXImage(foto.get(), null), "png", salida);
            return new ByteArrayInputStream(salida.toByteArray());
        } catch (InterruptedException | ExecutionException | IOException ex) {
            // Any failure while waiting or encoding is rethrown unchecked, with the cause
            // attached.
            throw new IllegalStateException("No se pudo obtener la imagen de la gráfica", ex);
        }
    }
}
