/*
 * Reads the currency pattern straight from a JVM system property on every call, with nothing
 * cached.
 */
package jalralio.system;

/**
 * Moneda del sistema: el patrón que el sistema fija en la propiedad
 * "jalralio.moneda.patron" (por ejemplo "€ #,##0.00"); null si no tiene.
 */
public class CurrencySystem {

    public static String getSimplePattern() {
        return System.getProperty("jalralio.moneda.patron");
    }
}
