/*
 * One table row: a period label plus one value per series.
 */
package jalralio.sutil.fx.interfaces;

/**
 * Fila de la tabla de estadísticas: un periodo y sus montos, uno por serie.
 */
public interface TableViewData {

    String getPeriodo();

    double[] getValores();
}
