package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de un bimestre de una serie.
 */
public class SimpleObjetoBimestral extends SimpleObjetoTiempo {
}
