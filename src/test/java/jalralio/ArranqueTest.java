/*
 * Integration tests that start the program once through Programa.iniciar and clear the captured
 * messages before each test. They check the OSGi bundle that supplies the panel, that hidden tabs
 * follow the panel's action list, that the controller's hour, day, month and year queries sum only
 * rows inside the range, and how a search fills or empties the panel. Rows are written directly
 * with insertar, which the chart tests reuse.
 */
package jalralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import jalralio.anfitrion.Anfitrion;
import jalralio.selemento.FxElement;
import jalralio.selemento.PanelElement;
import jalralio.smodulos.controller.EstadisticaController;
import jalralio.sutil.fx.util.Enumerators.CreditoProveedor;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Arranque en Felix, permisos, consultas y búsqueda.
 */
class ArranqueTest {

    static Anfitrion anfitrion;

    @BeforeAll
    static void iniciar() throws Exception {
        anfitrion = Programa.iniciar();
    }

    @BeforeEach
    void vaciar() {
        // Clearing Programa.mensajes here means each message assertion sees only what the current
        // test produced.
        Programa.vaciar();
        Programa.mensajes.clear();
    }

    @Test
    void elBundleRegistraElPanelComoServicioPerezoso() {
        // The bundle that registered the PanelElement service must be active and carry the
        // expected symbolic name.
        ServiceReference<PanelElement> referencia = anfitrion.framework.getBundleContext().getServiceReference(PanelElement.class);
        Bundle bundle = referencia.getBundle();
        assertEquals("jalralio.seproveedorcrede", bundle.getSymbolicName());
        assertEquals(Bundle.ACTIVE, bundle.getState());
        // Un ServiceFactory se registra con alcance de bundle: el panel se crea al pedirlo.
        assertEquals(Constants.SCOPE_BUNDLE, referencia.getProperty(Constants.SERVICE_SCOPE));
        assertEquals("jalralio.seproveedorcrede.PProveedorCredE", anfitrion.panel.getClass().getName());
        // A class loader different from the test's shows the panel class came from the bundle, not
        // from the test class path.
        assertNotSame(getClass().getClassLoader(), anfitrion.panel.getClass().getClassLoader());
    }

    @Test
    void soloSeMuestranLosTabsConcedidos() throws Exception {
        try {
            Programa.fx(() -> {
                // Removing the action and calling onSelected hides the RECIBIDO tab. The finally
                // block puts it back so later tests see all three tabs.
                anfitrion.panel.getListaAcciones().remove("tabRecibido");
                anfitrion.panel.onSelected();
            });
            assertEquals(List.of(CreditoProveedor.ABONO, CreditoProveedor.ABONO_RECIBIDO), tabs());
        } finally {
            Programa.fx(() -> {
                anfitrion.panel.getListaAcciones().add("tabRecibido");
                anfitrion.panel.onSelected();
            });
        }
        // Un tab concedido de nuevo va al final.
        assertEquals(List.of(CreditoProveedor.ABONO, CreditoProveedor.ABONO_RECIBIDO, CreditoProveedor.RECIBIDO), tabs());
    }

    /**
     * Reads each tab's enumerator in display order, on the FX thread.
     */
    List<Object> tabs() throws Exception {
        return Programa.fx(() -> Programa.tabsModo().getTabs().stream()
                .map(tab -> ((jalralio.sutil.fx.control.TabEnumerator<?>) tab).getEnumerator()).collect(Collectors.toList()));
    }

    @Test
    void lasConsultasSumanPorHoraDiaMesYAnioDentroDelRango() {
        // The first row falls just before the range start and the 7000 row at midnight after the
        // range end. Neither may be counted, so every expected sum below leaves out 1000 and 7000.
        insertar("credito_recibido_proveedor", "2025-12-31 23:59:00", 1000);
        insertar("credito_recibido_proveedor", "2026-01-10 09:10:00", 100);
        insertar("credito_recibido_proveedor", "2026-01-10 09:50:00", 50);
        insertar("credito_recibido_proveedor", "2026-01-10 18:00:00", 25);
        insertar("credito_recibido_proveedor", "2026-02-28 23:30:00", 10);
        insertar("credito_recibido_proveedor", "2026-03-01 00:00:00", 7000);
        insertar("abono_proveedor", "2026-01-10 12:00:00", 40);

        EstadisticaController controller = new EstadisticaController();
        controller.setEntityManagerFactory(anfitrion.emf);
        LocalDate inicio = LocalDate.of(2026, 1, 1), fin = LocalDate.of(2026, 2, 28);

        // Hourly buckets are keyed by the start of the hour, and the two rows in the same hour add
        // up: 100 + 50 = 150.
        assertEquals("[2026-01-10T09:00=150.0, 2026-01-10T18:00=25.0, 2026-02-28T23:00=10.0]",
                controller.getCreditoRecibidoProveedorTime(inicio, fin).stream().map(d -> d.getTime() + "=" + d.getDinero()).collect(Collectors.toList()).toString());
        // Daily gives 100 + 50 + 25 = 175 on one day. Monthly keeps 175 under the month's first
        // day. Yearly adds the row on the range's last day: 175 + 10 = 185.
        assertEquals("[2026-01-10=175.0, 2026-02-28=10.0]", dias(controller.getCreditoRecibidoProveedor(inicio, fin)));
        assertEquals("[2026-01-01=175.0, 2026-02-01=10.0]", dias(controller.getCreditoRecibidoProveedorMes(inicio, fin)));
        assertEquals("[2026-01-01=185.0]", dias(controller.getCreditoRecibidoProveedorAnio(inicio, fin)));
        assertEquals("[2026-01-10=40.0]", dias(controller.getAbonoProveedores(inicio, fin)));
        assertEquals("$", controller.getPattern());
        assertEquals("Ferretería La Prueba", controller.getNombreEmpresa());
    }

    static String dias(List<EstadisticaController.Data> datos) {
        return datos.stream().map(d -> d.getDate() + "=" + d.getMoney()).collect(Collectors.toList()).toString();
    }

    static void insertar(String tabla, String fecha, double monto) {
        // LocalDateTime.parse needs ISO form, so the space between date and time becomes 'T'
        // before the value is turned into a Timestamp.
        Programa.sql("INSERT INTO " + tabla + " (fecha, monto) VALUES (?, ?)", java.sql.Timestamp.valueOf(LocalDateTime.parse(fecha.replace(' ', 'T'))), monto);
    }

    @Test
    void unaBusquedaConDatosLlenaLaSeleccionYUnRangoVacioAvisa() throws Exception {
        insertar("abono_proveedor", "2026-05-04 10:00:00", 300);
        Programa.buscar(CreditoProveedor.ABONO, LocalDate.of(2026, 5, 1), LocalDate.of(2026, 5, 31), Modo.DIAS);
        // A month with data leaves the panel non-empty and posts no message; the message list is
        // printed if this fails.
        assertFalse(anfitrion.panel.isEmpty());
        assertTrue(Programa.mensajes.isEmpty(), Programa.mensajes.toString());

        Programa.buscar(CreditoProveedor.ABONO, LocalDate.of(2026, 6, 1), LocalDate.of(2026, 6, 30), Modo.DIAS);
        assertTrue(anfitrion.panel.isEmpty());
        assertEquals(List.of("No se encontro información, intenta con fechas diferentes."), Programa.mensajes);

        // Un solo día se consulta por horas.
        Programa.buscar(CreditoProveedor.ABONO, LocalDate.of(2026, 5, 4), LocalDate.of(2026, 5, 4), Modo.DIAS);
        assertFalse(anfitrion.panel.isEmpty());
    }

    @Test
    void elPanelAbreConUnSimboloDeMonedaConPunto() throws Exception {
        // Gives the stored currency symbol a period. The finally block restores '$', which the
        // other tests expect in formatted amounts.
        Programa.sql("UPDATE empresa SET simbolo_moneda = 'S/.'");
        try {
            // A new instance of the panel's class is initialised on the Swing event thread with
            // the shared EntityManagerFactory before its JavaFX content is built.
            FxElement panel = (FxElement) anfitrion.panel.getClass().getDeclaredConstructor().newInstance();
            SwingUtilities.invokeAndWait(() -> {
                panel.getElement().initEntityManagerFactory(anfitrion.emf);
                panel.constructorFX();
            });
            // The symbol must appear as stored, followed by a space, a thousands separator and two
            // decimals.
            assertEquals("S/. 1,234.50", panel.getInterfaz().getPattern().format(1234.5));
        } finally {
            Programa.sql("UPDATE empresa SET simbolo_moneda = '$'");
        }
    }
}
