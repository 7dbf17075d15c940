package jalralio.seventase.reportes;

public class SimpleObjetoTiempo {
}
