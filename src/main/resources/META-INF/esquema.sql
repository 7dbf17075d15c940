-- Empresa: nombre, símbolo de moneda y logo (PNG o JPEG).
CREATE TABLE IF NOT EXISTS empresa (
    id INT PRIMARY KEY,
    nombre VARCHAR(200) NOT NULL,
    simbolo_moneda VARCHAR(10),
    logo VARBINARY(10000000)
);

-- Crédito recibido de proveedores.
CREATE TABLE IF NOT EXISTS credito_recibido_proveedor (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fecha TIMESTAMP NOT NULL,
    monto DECIMAL(14, 2) NOT NULL
);

-- Abonos (pagos) a proveedores.
CREATE TABLE IF NOT EXISTS abono_proveedor (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    fecha TIMESTAMP NOT NULL,
    monto DECIMAL(14, 2) NOT NULL
);
