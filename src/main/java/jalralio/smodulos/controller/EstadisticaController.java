/*
 * Reads statistics through the EntityManagerFactory given to setEntityManagerFactory, which must
 * be called before any query. The company lookups read the first empresa row by id and return its
 * name, currency prefix or logo. The amount queries sum credito_recibido_proveedor or
 * abono_proveedor per hour, day, month or year over a range that includes both end dates. Each
 * result row then becomes a Data (a date) or a DataTime (a date and time). Every call opens its
 * own EntityManager and closes it in finally, so the factory is the only shared state.
 */
package jalralio.smodulos.controller;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Consultas de las estadísticas: los montos del crédito recibido de proveedores
 * y de los abonos a proveedores, sumados por hora, día, mes o año, y los datos de la empresa.
 */
public class EstadisticaController {

    /**
     * Stays null until setEntityManagerFactory runs, and every query method dereferences it.
     */
    EntityManagerFactory            emf;
    // Base de datos que entrega el anfitrión.

    public void setEntityManagerFactory(EntityManagerFactory emf) {
        this.emf = emf;
    }

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Empresa
 *
 */

    /**
     * Prefijo de moneda de la empresa ("$"); vacío si no hay empresa.
     */
    public String getPattern() {
        Object[] empresa = getEmpresa();
        // Index 1 is simbolo_moneda, by the column order of the query in getEmpresa. A null symbol
        // also yields the empty prefix.
        return empresa == null || empresa[1] == null ? "" : (String) empresa[1];
    }

    public String getNombreEmpresa() {
        Object[] empresa = getEmpresa();
        // Index 0 is the nombre column. Unlike getPattern, a null name is returned as is.
        return empresa == null ? "" : (String) empresa[0];
    }

    /**
     * Imagen (PNG o JPEG) del logo de la empresa; null si no tiene.
     */
    public byte[] getLogo() {
        Object[] empresa = getEmpresa();
        // Index 2 is the logo column; the cast expects the native query to return it as a byte
        // array.
        return empresa == null ? null : (byte[]) empresa[2];
    }

    private Object[] getEmpresa() {
        EntityManager em = emf.createEntityManager();
        try {
            // With several empresa rows, ORDER BY id plus setMaxResults(1) picks the one with the
            // lowest id. Each row of a multi-column native query comes back as an Object[].
            List<?> empresas = em.createNativeQuery("SELECT nombre, simbolo_moneda, logo FROM empresa ORDER BY id").setMaxResults(1).getResultList();
            return empresas.isEmpty() ? null : (Object[]) empresas.get(0);
        } finally {
            em.close();
        }
    }

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Consultas: ambas fechas se incluyen.
 *
 */

    public ArrayList<Data> getCreditoRecibidoProveedor(LocalDate inicio, LocalDate fin) {
        // Day totals. Every public query passes a fixed table name and unit, because totales
        // pastes both into the SQL text.
        return toData(totales("credito_recibido_proveedor", "DAY", inicio, fin));
    }

    public ArrayList<Data> getAbonoProveedores(LocalDate inicio, LocalDate fin) {
        return toData(totales("abono_proveedor", "DAY", inicio, fin));
    }

    public ArrayList<Data> getCreditoRecibidoProveedorMes(LocalDate inicio, LocalDate fin) {
        return toData(totales("credito_recibido_proveedor", "MONTH", inicio, fin));
    }

    public ArrayList<Data> getAbonoProveedoresMes(LocalDate inicio, LocalDate fin) {
        return toData(totales("abono_proveedor", "MONTH", inicio, fin));
    }

    public ArrayList<Data> getCreditoRecibidoProveedorAnio(LocalDate inicio, LocalDate fin) {
        return toData(totales("credito_recibido_proveedor", "YEAR", inicio, fin));
    }

    public ArrayList<Data> getAbonoProveedoresAnio(LocalDate inicio, LocalDate fin) {
        return toData(totales("abono_proveedor", "YEAR", inicio, fin));
    }

    public ArrayList<DataTime> getCreditoRecibidoProveedorTime(LocalDate inicio, LocalDate fin) {
        return toDataTime(totales("credito_recibido_proveedor", "HOUR", inicio, fin));
    }

    public ArrayList<DataTime> getAbonoProveedoresTime(LocalDate inicio, LocalDate fin) {
        return toDataTime(totales("abono_proveedor", "HOUR", inicio, fin));
    }

    /**
     * Suma los montos de la tabla por periodo (HOUR, DAY, MONTH o YEAR) desde el inicio
     * del día inicial hasta el fin del día final.
     */
    private List<?> totales(String tabla, String unidad, LocalDate inicio, LocalDate fin) {
        // The same truncation expression is reused in SELECT, GROUP BY and ORDER BY, so the
        // database returns one row per period in ascending order.
        String periodo = "DATE_TRUNC(" + unidad + ", fecha)";
        EntityManager em = emf.createEntityManager();
        try {
            // The range is half-open: from the start of inicio to the start of the day after fin,
            // which makes fin inclusive. For example, when inicio equals fin the window covers
            // exactly 24 hours, from midnight to the next midnight.
            return em.createNativeQuery("SELECT " + periodo + ", SUM(monto) FROM " + tabla
                    + " WHERE fecha >= ?1 AND fecha < ?2 GROUP BY " + periodo + " ORDER BY " + periodo)
                    .setParameter(1, Timestamp.valueOf(inicio.atStartOfDay()))
                    .setParameter(2, Timestamp.valueOf(fin.plusDays(1).atStartOfDay()))
                    .getResultList();
        } finally {
            em.close();
        }
    }

    private static ArrayList<Data> toData(List<?> filas) {
        ArrayList<Data> lista = new ArrayList<>();
        for (Object fila : filas) {
            Object[] f = (Object[]) fila;
            // Column 0 is the truncated period, read as a Timestamp. Column 1 is the SUM, read
            // through Number so any numeric type the driver returns works. For MONTH or YEAR, the
            // date is the first day of that month or year.
            lista.add(new Data(((Number) f[1]).doubleValue(), ((Timestamp) f[0]).toLocalDateTime().toLocalDate()));
        }
        return lista;
    }

    private static ArrayList<DataTime> toDataTime(List<?> filas) {
        ArrayList<DataTime> lista = new ArrayList<>();
        for (Object fila : filas) {
            Object[] f = (Object[]) fila;
            // Same as toData, but keeps the time of day, so each HOUR period keeps its hour.
            lista.add(new DataTime(((Number) f[1]).doubleValue(), ((Timestamp) f[0]).toLocalDateTime()));
        }
        return lista;
    }

/* //////////////////////////////////////////////////////////////////////////////////////////
 *
 * Datos
 *
 */

    /**
     * Monto de un día (o del primer día de su mes o año).
     */
    public static class Data {

        /**
         * money is the amount summed for the period, and date is the start of the period.
         */
        double                      money;
        LocalDate                   date;

        public Data(double money, LocalDate date) {
            this.money = money;
            this.date = date;
        }

        public double getMoney() {
            return money;
        }

        public LocalDate getDate() {
            return date;
        }
    }

    /**
     * Monto de una hora.
     */
    public static class DataTime {

        double                      dinero;
        LocalDateTime               time;

        public DataTime(double dinero, LocalDateTime time) {
            this.dinero = dinero;
            this.time = time;
        }

        public double getDinero() {
            return dinero;
        }

        public LocalDateTime getTime() {
            return time;
        }
    }

    /**
     * Monto de un día de la serie 'nombre' (con su índice).
     */
    public static class DataName extends Data {

        int                         index;
        String                      nombre;

        public DataName(int index, String nombre, double money, LocalDate date) {
            super(money, date);
            // index orders the series in ChartEngine.agrupar; nombre labels the series, and null
            // means an unnamed series.
            this.index = index;
            this.nombre = nombre;
        }

        public int getIndex() {
            return index;
        }

        public String getNombre() {
            return nombre;
        }
    }

    /**
     * Monto de una hora de la serie 'nombre' (con su índice).
     */
    public static class DataNameTime extends DataTime {

        int                         index;
        String                      nombre;

        public DataNameTime(int index, String nombre, double dinero, LocalDateTime time) {
            super(dinero, time);
            // Same roles as in DataName: index sets the series order and nombre its label.
            this.index = index;
            this.nombre = nombre;
        }

        public int getIndex() {
            return index;
        }

        public String getNombre() {
            return nombre;
        }
    }
}
