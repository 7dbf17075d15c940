/*
 * Holds one report row: the name of a series, the label of a period and the amount summed for that
 * period. Only getters are public; the package-private fields are filled by code in this package.
 */
package jalralio.seventase.reportes;

/**
 * Fila de un reporte: el monto de un periodo (aquí, una hora) de una serie.
 * Las filas por semana, mes, bimestre, trimestre y semestre son de la misma forma.
 */
public class SimpleObjetoTiempo {

    String                          nombre;
    // Nombre de la serie ("Creditos", "Abonos"); null en los datos sin nombre.

    String                          periodo;
    // Nombre del periodo, como en la tabla.

    double                          monto;
    // Monto total del periodo.

    public String getNombre() {
        return nombre;
    }

    public String getPeriodo() {
        return periodo;
    }

    public double getMonto() {
        return monto;
    }
}
