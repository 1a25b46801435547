package com.pritelor.screen.barcode;

import android.support.v4.app.DialogFragment;

/**
 * Dialog showing a barcode; its Nav comes in the arguments (Product.getBarcodeViewerFragment).
 */
public class BarcodeViewerDialogFragment extends DialogFragment {
}
