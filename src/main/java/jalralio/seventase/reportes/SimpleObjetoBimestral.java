package jalralio.seventase.reportes;

public class SimpleObjetoBimestral {
}
