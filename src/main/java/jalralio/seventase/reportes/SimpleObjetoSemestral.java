package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de un semestre de una serie.
 */
public class SimpleObjetoSemestral extends SimpleObjetoTiempo {
}
