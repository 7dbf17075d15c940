package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de un mes de una serie.
 */
public class SimpleObjetoMensual extends SimpleObjetoTiempo {
}
