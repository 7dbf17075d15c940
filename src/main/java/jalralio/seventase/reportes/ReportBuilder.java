/*
 * Adds report actions to an FxElement. Each action gathers input through Swing dialogs, builds the
 * content, and catches every exception rather than letting it escape. The actions based on
 * JasperPrint all go through getReporte, which switches to the JavaFX thread to show the chart
 * tab, waits for one layout pulse so the chart is drawn, and then calls getPrint there. The Swing
 * caller blocks until the result arrives. Implementers supply only getExcel and getPrint.
 */
package jalralio.seventase.reportes;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.view.JasperViewer;

import jalralio.selemento.FxElement;
import jalralio.sutil.fx.chart.ChartEngine;

/**
 * Reportes de un elemento de estadísticas: Excel, PDF, visor, impresión, correo e imagen.
 * Los métodos por defecto trabajan con el panel, la interfaz y la escena del FxElement; se llaman
 * desde las acciones, en el hilo de Swing, y cada uno le dice al usuario cómo terminó.
 */
public interface ReportBuilder extends FxElement {

    /**
     * Escribe el Excel de la selección y modo actuales en destino + ".xls".
     */
    File getExcel(File destino);

    /**
     * Reporte de la selección y modo actuales.
     */
    JasperPrint getPrint();

    /**
     * Pide dónde guardar y escribe el Excel.
     */
    default void buildExcel() {
        File destino = elegirArchivo("xls");
        // A null destino means the user cancelled, and nothing else happens.
        if (destino != null) {
            try {
                // getExcel runs on the calling thread, unlike getPrint, and the File it returns
                // already carries the .xls extension.
                avisar("Se guardó el archivo " + getExcel(destino).getAbsolutePath());
            } catch (Exception ex) {
                fallar("No se pudo generar el archivo Excel", ex);
            }
        }
    }

    /**
     * Pide dónde guardar y exporta el reporte como PDF.
     */
    default void buildPDF() {
        File destino = elegirArchivo("pdf");
        if (destino != null) {
            try {
                // elegirArchivo returns the path without its extension, so .pdf is added exactly
                // once here.
                String archivo = destino.getAbsolutePath() + ".pdf";
                JasperExportManager.exportReportToPdfFile(getReporte(), archivo);
                avisar("Se guardó el archivo " + archivo);
            } catch (Exception ex) {
                fallar("No se pudo generar el PDF", ex);
            }
        }
    }

    /**
     * Muestra el reporte en el visor de JasperReports.
     */
    default void showPDF() {
        try {
            // The second argument, false, keeps the viewer from exiting the application when its
            // window closes.
            JasperViewer.viewReport(getReporte(), false);
        } catch (Exception ex) {
            fallar("No se pudo mostrar el reporte", ex);
        }
    }

    /**
     * Imprime el reporte con el diálogo de impresión del sistema.
     */
    default void executePrint() {
        try {
            // Passing true shows the system print dialog. printReport returns false when the user
            // cancels, and then no message is shown.
            if (JasperPrintManager.printReport(getReporte(), true)) {
                avisar("El reporte se envió a la impresora.");
            }
        } catch (Exception ex) {
            fallar("No se pudo imprimir el reporte", ex);
        }
    }

    /**
     * Pide el correo del destinatario y le envía el PDF del reporte por el servidor SMTP de las
     * propiedades mail.smtp.host y mail.smtp.port, desde mail.from.
     */
    default void executeEmail() {
        String destinatario = JOptionPane.showInputDialog(getElement().getMainFrame(), "Correo del destinatario:");
        // null means the dialog was cancelled; a blank entry is instead answered with a prompt and
        // also stops the action.
        if (destinatario == null) {
            return;
        }
        if (destinatario.isBlank()) {
            avisar("Escribe el correo del destinatario.");
            return;
        }
        try {
            JasperPrint print = getReporte();
            // The session is built from the JVM system properties, so the SMTP host, port and
            // sender have to be set there before this runs.
            MimeMessage mensaje = new MimeMessage(Session.getInstance(System.getProperties()));
            // setFrom with no argument takes the sender from the session's mail.from property.
            mensaje.setFrom();
            // InternetAddress.parse accepts a comma-separated list, so several recipients can be
            // typed at once; a malformed address throws and ends in the failure message.
            mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
            mensaje.setSubject(print.getName(), "UTF-8");
            MimeBodyPart texto = new MimeBodyPart();
            texto.setText("Se adjunta el reporte " + print.getName() + ".", "UTF-8");
            MimeBodyPart adjunto = new MimeBodyPart();
            // The PDF is rendered in memory and attached as bytes, so no temporary file is
            // written.
            adjunto.setDataHandler(new DataHandler(new ByteArrayDataSource(JasperExportManager.exportReportToPdf(print), "application/pdf")));
            adjunto.setFileName("reporte.pdf");
            mensaje.setContent(new MimeMultipart(texto, adjunto));
            Transport.send(mensaje);
            avisar("El reporte se envió a " + destinatario + ".");
        } catch (Exception ex) {
            fallar("No se pudo enviar el correo", ex);
        }
    }

    /**
     * Pide dónde guardar y escribe la imagen PNG de la gráfica.
     */
    default void buildPicture() {
        File destino = elegirArchivo("png");
        if (destino != null) {
            // The image stream comes from ChartEngine and is closed by try-with-resources;
            // REPLACE_EXISTING overwrites a file that has the same name.
            try (InputStream imagen = ChartEngine.getInputStream(getInterfaz().getChart())) {
                File archivo = new File(destino.getAbsolutePath() + ".png");
                Files.copy(imagen, archivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                avisar("Se guardó el archivo " + archivo.getAbsolutePath());
            } catch (Exception ex) {
                fallar("No se pudo guardar la imagen", ex);
            }
        }
    }

    /**
     * El archivo que el usuario eligió, sin la extensión; null si canceló.
     */
    private File elegirArchivo(String extension) {
        JFileChooser chooser = new JFileChooser();
        // The filter only narrows what is listed; the user can still type any name.
        chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase(), extension));
        // Both cancel and error results count as no choice.
        if (chooser.showSaveDialog(getElement().getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        String ruta = chooser.getSelectedFile().getAbsolutePath();
        // Strips a typed extension, ignoring case, so callers can append it once. "Ventas.XLS"
        // becomes "Ventas", "Ventas" stays as it is, and both end up as Ventas.xls.
        return new File(ruta.toLowerCase().endsWith("." + extension) ? ruta.substring(0, ruta.length() - extension.length() - 1) : ruta);
    }

    /**
     * El reporte de getPrint, hecho en el hilo de JavaFX (quita el menú de la escena). getPrint
     * elige la pestaña de la gráfica y la toma en el mismo pulso, y una gráfica que se llenó
     * oculta se dibuja hasta el pulso siguiente: se elige la pestaña un pulso antes (sin esperar
     * más de un segundo, si no llega).
     */
    private JasperPrint getReporte() throws Exception {
        // The latch is released by the first layout pulse after the chart tab is selected. The
        // same Runnable instance is kept so it can be removed later.
        CountDownLatch pulso = new CountDownLatch(1);
        Runnable dibujada = pulso::countDown;
        Platform.runLater(() -> {
            getInterfaz().selectChart();
            // The listener is added on the FX thread after selectChart, and requestNextPulse
            // ensures a pulse occurs even if nothing else asks for one.
            getScene().addPostLayoutPulseListener(dibujada);
            Platform.requestNextPulse();
        });
        // The boolean from await is ignored, so a timeout and a completed pulse continue the same
        // way.
        pulso.await(1, TimeUnit.SECONDS);
        return enFX(() -> {
            // Removing the listener before getPrint keeps it from firing on every later pulse;
            // both steps run in one FX task, after the awaited pulse.
            getScene().removePostLayoutPulseListener(dibujada);
            return getPrint();
        });
    }

    /**
     * Ejecuta la tarea en el hilo de JavaFX (getPrint cambia la escena) y espera su resultado.
     */
    private <T> T enFX(Callable<T> tarea) throws Exception {
        FutureTask<T> futura = new FutureTask<>(tarea);
        Platform.runLater(futura);
        try {
            // Blocks the calling thread until the FX thread has run the task, so this must never
            // be called from the FX thread itself, where it would wait forever.
            return futura.get();
        } catch (ExecutionException ex) {
            // Unwraps the task's own checked or runtime exception so callers see the original
            // message; an Error cause stays wrapped in the ExecutionException.
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }

    private void avisar(String mensaje) {
        JOptionPane.showMessageDialog(getElement().getMainFrame(), mensaje);
    }

    private void fallar(String mensaje, Exception ex) {
        // Logs the full stack trace at SEVERE before the user is shown only the short message.
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        avisar(mensaje + ": " + ex.getMessage());
    }
}
