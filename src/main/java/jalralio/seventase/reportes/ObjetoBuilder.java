/*
 * Turns raw Data, DataName and their timed variants into report rows. It hands them to
 * ChartEngine.agrupar with a Modo, then copies each series-period sum into a new row of the
 * requested SimpleObjeto subtype. The public methods differ only in the Modo and the row
 * constructor, and the named and unnamed variants share one code path because the grouping result
 * carries the series. The rows feed ExcelBuilder and PDFBuilder.
 */
package jalralio.seventase.reportes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import jalralio.smodulos.controller.EstadisticaController.Data;
import jalralio.smodulos.controller.EstadisticaController.DataName;
import jalralio.smodulos.controller.EstadisticaController.DataNameTime;
import jalralio.smodulos.controller.EstadisticaController.DataTime;
import jalralio.sutil.fx.chart.ChartEngine;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Filas de los reportes: los montos sumados por periodo, con los mismos periodos que la gráfica
 * y la tabla (ChartEngine.agrupar). Los datos con nombre dan las filas de cada serie, una serie
 * tras otra.
 */
public class ObjetoBuilder {

    public static ArrayList<SimpleObjetoSemanal> getSemanas(ArrayList<Data> datos) {
        // The constructor reference fixes the row subtype, so one generic routine serves every
        // period.
        return agrupar(datos, Modo.SEMANAS, SimpleObjetoSemanal::new);
    }

    public static ArrayList<SimpleObjetoMensual> getMeses(ArrayList<Data> datos) {
        return agrupar(datos, Modo.MESES, SimpleObjetoMensual::new);
    }

    public static ArrayList<SimpleObjetoBimestral> getBimestres(ArrayList<Data> datos) {
        return agrupar(datos, Modo.BIMESTRES, SimpleObjetoBimestral::new);
    }

    public static ArrayList<SimpleObjetoTrimestral> getTrimestres(ArrayList<Data> datos) {
        return agrupar(datos, Modo.TRIMESTRES, SimpleObjetoTrimestral::new);
    }

    public static ArrayList<SimpleObjetoSemestral> getSemestres(ArrayList<Data> datos) {
        return agrupar(datos, Modo.SEMESTRES, SimpleObjetoSemestral::new);
    }

    public static ArrayList<SimpleObjetoSemanal> getSemanasConNombre(ArrayList<DataName> datos) {
        return agrupar(datos, Modo.SEMANAS, SimpleObjetoSemanal::new);
    }

    public static ArrayList<SimpleObjetoMensual> getMesesConNombre(ArrayList<DataName> datos) {
        return agrupar(datos, Modo.MESES, SimpleObjetoMensual::new);
    }

    public static ArrayList<SimpleObjetoBimestral> getBimestresConNombre(ArrayList<DataName> datos) {
        return agrupar(datos, Modo.BIMESTRES, SimpleObjetoBimestral::new);
    }

    public static ArrayList<SimpleObjetoTrimestral> getTrimestresConNombre(ArrayList<DataName> datos) {
        return agrupar(datos, Modo.TRIMESTRES, SimpleObjetoTrimestral::new);
    }

    public static ArrayList<SimpleObjetoSemestral> getSemestresConNombre(ArrayList<DataName> datos) {
        return agrupar(datos, Modo.SEMESTRES, SimpleObjetoSemestral::new);
    }

    public static ArrayList<SimpleObjetoTiempo> toSimpleObjetoTiempo(ArrayList<DataTime> datos) {
        return agrupar(datos, Modo.HORAS, SimpleObjetoTiempo::new);
    }

    public static ArrayList<SimpleObjetoTiempo> toSimpleObjetoTiempoName(ArrayList<DataNameTime> datos) {
        return agrupar(datos, Modo.HORAS, SimpleObjetoTiempo::new);
    }

    /**
     * Una fila por serie y periodo, en el orden de las series y de los periodos.
     */
    private static <T extends SimpleObjetoTiempo> ArrayList<T> agrupar(List<?> datos, Modo modo, Supplier<T> nueva) {
        // The result holds the series map and, for each period start, an array of sums with one
        // slot per series, indexed in the same order as series.values().
        ChartEngine.Agrupados agrupados = ChartEngine.agrupar(datos, modo);
        ArrayList<T> filas = new ArrayList<>();
        int serie = 0;
        // The outer loop runs over series and the inner loop over periods, so rows come out
        // grouped by series. With series A and B over three months, the list is A-Jan, A-Feb,
        // A-Mar, B-Jan, B-Feb, B-Mar, with periods in the map's order.
        for (String nombre : agrupados.series.values()) {
            // The index is copied into an effectively final local because the lambda cannot
            // capture the changing counter.
            int i = serie++;
            agrupados.montos.forEach((inicio, montos) -> {
                T fila = nueva.get();
                fila.nombre = nombre;
                // The period label comes from the grouping result itself, so reports show the same
                // names as the chart axis.
                fila.periodo = agrupados.getNombre(inicio);
                fila.monto = montos[i];
                filas.add(fila);
            });
        }
        return filas;
    }
}
