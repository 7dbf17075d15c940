/*
 * Groups the enums used by the statistics views. Each enum stores a display name that toString
 * returns, so controls such as ChoiceBox show that text instead of the constant name. getModoValue
 * maps a grouping mode to the level of detail its query needs.
 */
package jalralio.sutil.fx.util;

/**
 * Enumeradores de las estadísticas.
 */
public class Enumerators {

    /**
     * Agrupación de los datos de una gráfica o tabla.
     */
    public enum Modo {
        AUTOMATICO("Automático"), HORAS("Horas"), DIAS("Días"), SEMANAS("Semanas"), MESES("Meses"),
        BIMESTRES("Bimestres"), TRIMESTRES("Trimestres"), SEMESTRES("Semestres"), ANIOS("Años");

        private final String nombre;

        Modo(String nombre) {
            this.nombre = nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }
    }

    /**
     * Información que se consulta: crédito recibido, abonos o ambos.
     */
    public enum CreditoProveedor {
        RECIBIDO("Crédito Recibido"), ABONO("Abono"), ABONO_RECIBIDO("Crédito Recibido / Abono");

        private final String nombre;

        CreditoProveedor(String nombre) {
            this.nombre = nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }
    }

    /**
     * Tipo de gráfica; todas se dibujan con la misma gráfica de líneas.
     */
    public enum Grafica {
        LINEAS("Líneas"), PUNTOS("Puntos"), LINEAS_PUNTOS("Líneas y puntos");

        private final String nombre;

        Grafica(String nombre) {
            this.nombre = nombre;
        }

        @Override
        public String toString() {
            return nombre;
        }
    }

    /**
     * Valor de la consulta que necesita cada modo: por hora (0), por día (1),
     * por mes (2) o por año (3). Un modo de menor valor que el consultado
     * requiere una nueva consulta.
     */
    public static int getModoValue(Modo modo) {
        // Only HORAS gets 0. BIMESTRES, TRIMESTRES and SEMESTRES get 2 and ANIOS gets 3, while
        // every other mode, including MESES, SEMANAS, DIAS and AUTOMATICO, falls to the default 1.
        // So data queried as ANIOS (3) and shown as MESES (1) needs a new query, while moving from
        // DIAS to SEMESTRES does not.
        switch (modo) {
            case HORAS:
                return 0;
            case BIMESTRES:
            case TRIMESTRES:
            case SEMESTRES:
                return 2;
            case ANIOS:
                return 3;
            default:
                return 1;
        }
    }
}
