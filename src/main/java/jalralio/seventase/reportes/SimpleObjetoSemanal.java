package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de una semana de una serie.
 */
public class SimpleObjetoSemanal extends SimpleObjetoTiempo {
}
