package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de un trimestre de una serie.
 */
public class SimpleObjetoTrimestral extends SimpleObjetoTiempo {
}
