package com.pritelor.core.barcode;

/**
 * Supplies the barcode scanner used by the product (Product.getBarcodeScannerFactory).
 */
public interface BarcodeScannerFactory {
}
