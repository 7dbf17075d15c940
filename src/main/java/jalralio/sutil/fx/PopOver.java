package jalralio.sutil.fx;

/**
 * El PopOver de ControlsFX bajo el nombre de las utilidades.
 */
public class PopOver extends org.controlsfx.control.PopOver {
}
