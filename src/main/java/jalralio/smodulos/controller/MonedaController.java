package jalralio.smodulos.controller;

/**
 * Controlador de moneda; este panel solo declara su campo.
 */
public class MonedaController {
}
