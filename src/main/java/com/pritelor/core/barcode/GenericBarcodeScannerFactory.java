/*
 * An empty implementation of BarcodeScannerFactory, which itself declares no methods.
 */
package com.pritelor.core.barcode;

public class GenericBarcodeScannerFactory implements BarcodeScannerFactory {
}
