/*
 * Runs each toolbar report action of the running program end to end. A test searches through
 * Programa.buscar, fires an action, answers the dialog it opens through queued responses, and then
 * checks the output. The spreadsheet is read back with POI, the PDF text and images with the PDF
 * reader, the viewer as a visible frame, printing through the CUPS job count, mail on an embedded
 * SMTP server, and the PNG pixel by pixel against the chart as ChartEngine renders it now. All
 * tests share the one program started in BeforeAll and Programa's static message and response
 * queues. Those queues and the movement tables are reset before each test, and four fixed
 * movements are then inserted.
 */
package jalralio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import jakarta.mail.Multipart;
import jakarta.mail.Part;

import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import jalralio.sutil.fx.chart.ChartEngine;
import jalralio.sutil.fx.util.Enumerators.CreditoProveedor;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * Reportes de la barra de herramientas: Excel, PDF, visor, impresión, correo e imagen.
 */
class ReportesTest {

    /**
     * The SMTP server gets a dynamic port, so the mail test reads the port from it instead of
     * assuming one.
     */
    @RegisterExtension
    static GreenMailExtension correo = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * A fresh directory for each test, so files with the same name never collide.
     */
    @TempDir
    Path carpeta;

    @BeforeAll
    static void iniciar() throws Exception {
        // Returns the already-running host if another test class started it.
        Programa.iniciar();
    }

    @BeforeEach
    void datos() {
        // The queues are cleared before the fixtures go in, so a response left over by a failed
        // test cannot answer this test's dialogs.
        Programa.vaciar();
        Programa.mensajes.clear();
        Programa.respuestas.clear();
        // Three credits of 1500.50, 2200 and 900 and one payment of 800; the first two credits
        // share a week and a quarter, which gives the 3,700.50 totals below.
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-03-02 09:15:00", 1500.50);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-03-04 10:00:00", 2200);
        ArranqueTest.insertar("credito_recibido_proveedor", "2026-04-20 11:00:00", 900);
        ArranqueTest.insertar("abono_proveedor", "2026-03-04 13:00:00", 800);
    }

    /**
     * El diálogo de guardar elige el archivo, como lo escribiría el usuario.
     */
    static void guardarEn(Path archivo) {
        // Picks the file and approves it as a click on Save would. If the dialog holds no
        // JFileChooser, the lookup gives null and the answer fails on the event thread.
        Programa.respuestas.add(dialogo -> {
            JFileChooser chooser = Programa.buscar(dialogo, JFileChooser.class);
            chooser.setSelectedFile(archivo.toFile());
            chooser.approveSelection();
        });
    }

    List<String> excel(String nombre) throws Exception {
        guardarEn(carpeta.resolve(nombre + ".xls"));
        Programa.accion("excel");
        List<String> filas = new ArrayList<>();
        try (HSSFWorkbook libro = new HSSFWorkbook(new FileInputStream(carpeta.resolve(nombre + ".xls").toFile()))) {
            // Locale.US fixes the thousands comma and decimal point, as in "$ 3,700.50", whatever
            // the machine's default locale is.
            DataFormatter formato = new DataFormatter(Locale.US);
            for (Row fila : libro.getSheetAt(0)) {
                List<String> celdas = new ArrayList<>();
                // POI's row iterator yields only cells that exist, so blank cells add no empty
                // field between the | separators.
                fila.forEach((Cell celda) -> celdas.add(formato.formatCellValue(celda)));
                filas.add(String.join("|", celdas));
            }
        }
        return filas;
    }

    @Test
    void elExcelTieneLosPeriodosYMontosPorDiaMesYHora() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 4, 30), Modo.DIAS);
        // For a two-month range, DIAS mode gives weekly rows: 1500.50 + 2200 = 3700.50 in the
        // first week and 900 in a later one.
        assertEquals(List.of("Ferretería La Prueba", "Reporte Semanal", "Semanas|Monto", "Sem. 02/03/2026|$ 3,700.50", "Sem. 20/04/2026|$ 900.00"), excel("dias"));

        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 1, 1), LocalDate.of(2026, 6, 30), Modo.TRIMESTRES);
        // The first quarter holds the first two credits (3700.50) and the second quarter the 900
        // credit.
        assertEquals(List.of("Ferretería La Prueba", "Reporte Trimestral", "Trimestres|Monto", "Trimestre 1 2026|$ 3,700.50", "Trimestre 2 2026|$ 900.00"), excel("trimestres"));

        Programa.buscar(CreditoProveedor.ABONO_RECIBIDO, LocalDate.of(2026, 3, 4), LocalDate.of(2026, 3, 4), Modo.DIAS);
        // On a single day the combined tab shows hourly rows for each series, with 0.00 where a
        // series has no movement: the 2200 credit at 10:00 and the 800 payment at 13:00.
        assertEquals(List.of("Ferretería La Prueba", "Abonos / Créditos Recibidos Proveedores", "Horas|Serie|Monto",
                "10:00|Creditos|$ 2,200.00", "13:00|Creditos|$ 0.00", "10:00|Abonos|$ 0.00", "13:00|Abonos|$ 800.00"), excel("horas"));
        // The save confirmation is recorded because no answer was queued for it, and it is the
        // last message.
        assertEquals("Se guardó el archivo " + carpeta.resolve("horas.xls"), Programa.mensajes.get(Programa.mensajes.size() - 1));
    }

    @Test
    void alVolverAUnTabElExcelSigueASuGraficaYNoALaBusquedaDeUnDiaDeOtroTab() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 4, 30), Modo.DIAS);
        Programa.buscar(CreditoProveedor.ABONO, LocalDate.of(2026, 3, 4), LocalDate.of(2026, 3, 4), Modo.DIAS);
        // The first tab is the credits tab searched first, so the export must show its weekly rows
        // again and not the one-day search from the other tab.
        Programa.fx(() -> Programa.tabsModo().getSelectionModel().selectFirst());
        Programa.esperar();
        assertEquals(List.of("Ferretería La Prueba", "Reporte Semanal", "Semanas|Monto", "Sem. 02/03/2026|$ 3,700.50", "Sem. 20/04/2026|$ 900.00"), excel("vuelta"));
    }

    @Test
    void elPdfTieneEmpresaLogoGraficaTituloYMontos() throws Exception {
        // The logo is set for this test only, and the finally block removes it even on failure so
        // later reports are drawn without it.
        Programa.sql("UPDATE empresa SET logo = ?", Files.readAllBytes(Path.of("src/main/resources/jalralio/seproveedorcrede/resources/iconoJalralio128.png")));
        try {
            // Se busca con la tabla a la vista: la gráfica se llena oculta.
            Programa.fx(() -> Programa.interfaz().getTabPaneContenido().getSelectionModel().selectLast());
            Programa.buscar(CreditoProveedor.ABONO_RECIBIDO, LocalDate.of(2026, 1, 1), LocalDate.of(2026, 6, 30), Modo.BIMESTRES);
            // Given without an extension; the program writes reporte.pdf, which is read below.
            guardarEn(carpeta.resolve("reporte"));
            Programa.accion("pdf");
        } finally {
            Programa.sql("UPDATE empresa SET logo = NULL");
        }
        PdfReader pdf = new PdfReader(carpeta.resolve("reporte.pdf").toString());
        String texto = new PdfTextExtractor(pdf).getTextFromPage(1);
        // All three credits fall in the second bimester: 1500.50 + 2200 + 900 = 4600.50, next to
        // the 800 payment.
        for (String parte : List.of("Ferretería La Prueba", "Reporte Bimestral", "Bimestre 2 2026", "Creditos", "Abonos", "$ 4,600.50", "$ 800.00")) {
            assertTrue(texto.contains(parte), parte + " en " + texto);
        }
        // El logo y la gráfica, dibujada como se ve ahora.
        PdfDictionary imagenes = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Exactly two images on the page: the logo and the chart.
        assertEquals(2, imagenes.size());
        BufferedImage grafica = ImageIO.read(ChartEngine.getInputStream(Programa.interfaz().getChartContainer()));
        int[] pixeles = new int[grafica.getWidth() * grafica.getHeight()];
        for (PdfName nombre : imagenes.getKeys()) {
            byte[] rgb = PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(imagenes.get(nombre)));
            // Only the image whose decoded stream holds 3 bytes per chart pixel is taken as the
            // chart; the logo's stream has another length and is skipped. If none matches, pixeles
            // stays all zeros and the comparison fails.
            if (rgb.length == pixeles.length * 3) {
                for (int i = 0; i < pixeles.length; i++) {
                    // Packs the RGB bytes into opaque ARGB, as getRGB returns: bytes 0x10, 0x20,
                    // 0x30 become 0xFF102030.
                    pixeles[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | rgb[3 * i + 2] & 0xFF;
                }
            }
        }
        assertArrayEquals(grafica.getRGB(0, 0, grafica.getWidth(), grafica.getHeight(), null, 0, grafica.getWidth()), pixeles);
    }

    @Test
    void elVisorMuestraElReporte() throws Exception {
        Programa.buscar(CreditoProveedor.ABONO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), Modo.DIAS);
        Programa.accion("verpdf");
        // The error lists the recorded dialog messages, which show why the viewer did not open.
        JasperViewer visor = (JasperViewer) Arrays.stream(Frame.getFrames()).filter(ventana -> ventana instanceof JasperViewer && ventana.isVisible())
                .findFirst().orElseThrow(() -> new AssertionError("No se abrió el visor: " + Programa.mensajes));
        try {
            assertTrue(Programa.buscar(visor, JRViewer.class).isShowing());
            // An empty list means no dialog, such as an error message, opened during the action.
            assertTrue(Programa.mensajes.isEmpty(), Programa.mensajes.toString());
        } finally {
            // Disposed even on failure, so later lookups through Frame.getFrames do not find a
            // stale viewer.
            visor.dispose();
        }
    }

    @Test
    void laImpresionLlegaAlServicioDeImpresion() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), Modo.DIAS);
        // -W all counts completed jobs too, so a difference of exactly one shows the new job even
        // after it has finished.
        long antes = trabajos();
        // Confirms the print dialog by clicking its default button.
        Programa.respuestas.add(dialogo -> dialogo.getRootPane().getDefaultButton().doClick());
        Programa.accion("imprimir");
        // The print dialog was taken by the queued answer, so only the confirmation that follows
        // it is recorded.
        assertEquals(List.of("El reporte se envió a la impresora."), Programa.mensajes);
        assertEquals(antes + 1, trabajos());
    }

    /**
     * Los trabajos que CUPS recibió, terminados o no.
     */
    static long trabajos() throws Exception {
        Process lpstat = new ProcessBuilder("lpstat", "-W", "all", "-o").start();
        // Counts one job per output line; readAllBytes reads until lpstat closes its output.
        return new String(lpstat.getInputStream().readAllBytes()).lines().count();
    }

    static void responder(String destinatario) {
        Programa.respuestas.add(dialogo -> {
            JOptionPane opcion = Programa.buscar(dialogo, JOptionPane.class);
            // Setting the input and then the OK value closes the input dialog as if the user had
            // typed the address and pressed OK.
            opcion.setInputValue(destinatario);
            opcion.setValue(JOptionPane.OK_OPTION);
        });
    }

    @Test
    void elCorreoLlevaElPdfYSinDestinatarioNoSeEnvia() throws Exception {
        System.setProperty("mail.smtp.host", "127.0.0.1");
        // Points SMTP at the GreenMail port chosen when the server started.
        System.setProperty("mail.smtp.port", String.valueOf(correo.getSmtp().getPort()));
        System.setProperty("mail.from", "estadisticas@localhost");
        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), Modo.DIAS);

        // A blank recipient: the program must only show its warning and send nothing.
        responder(" ");
        Programa.accion("email");
        assertEquals(List.of("Escribe el correo del destinatario."), Programa.mensajes);
        assertEquals(0, correo.getReceivedMessages().length);

        responder("compras@localhost");
        Programa.accion("email");
        // Index 1, because the warning from the first attempt is still in the list.
        assertEquals("El reporte se envió a compras@localhost.", Programa.mensajes.get(1));
        assertEquals(1, correo.getReceivedMessages().length);
        // The second body part carries the attachment.
        Part adjunto = ((Multipart) correo.getReceivedMessages()[0].getContent()).getBodyPart(1);
        assertTrue(adjunto.isMimeType("application/pdf"));
        String texto = new PdfTextExtractor(new PdfReader(adjunto.getInputStream())).getTextFromPage(1);
        // This range includes only the first two credits, 1500.50 + 2200 = 3700.50.
        assertTrue(texto.contains("Ferretería La Prueba") && texto.contains("$ 3,700.50"), texto);
    }

    @Test
    void laImagenEsLaDeLaGrafica() throws Exception {
        Programa.buscar(CreditoProveedor.RECIBIDO, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), Modo.DIAS);
        // Given without an extension; the program writes grafica.png.
        guardarEn(carpeta.resolve("grafica"));
        Programa.accion("png");
        BufferedImage imagen = ImageIO.read(carpeta.resolve("grafica.png").toFile());
        // Unlike the PDF test, the PNG is compared with the chart itself rather than its
        // container.
        BufferedImage grafica = ImageIO.read(ChartEngine.getInputStream(Programa.interfaz().getChart()));
        // Sizes are checked first, so the pixel arrays are compared only when the dimensions
        // match.
        assertEquals(grafica.getWidth(), imagen.getWidth());
        assertEquals(grafica.getHeight(), imagen.getHeight());
        int ancho = imagen.getWidth(), alto = imagen.getHeight();
        assertArrayEquals(grafica.getRGB(0, 0, ancho, alto, null, 0, ancho), imagen.getRGB(0, 0, ancho, alto, null, 0, ancho));
    }
}
