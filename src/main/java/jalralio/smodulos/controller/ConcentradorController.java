package jalralio.smodulos.controller;

/**
 * Controlador del modelo concentrador; este panel solo declara su campo.
 */
public class ConcentradorController {
}
