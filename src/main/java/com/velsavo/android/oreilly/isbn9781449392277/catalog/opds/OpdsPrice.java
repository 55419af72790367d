package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Parser, storer and UI adapter of the OPDS price extension of the Atom book
 * entry.
 * 
 */
public class OpdsPrice {
    private String priceCurrency;
    private String price;

    /**
     * @return
     * a user friendly UI string describing the book price. It will look
     * like "$1.99" for example.
     */
    public String toUiString() {
        // With no currency code the raw text is returned unformatted, e.g. "1.99".
        String ret = price;
        if (ret != null && priceCurrency != null) {
            // Format the price with the currency symbol and local number formatting
            try {
                Currency currency = Currency.getInstance(priceCurrency);
                NumberFormat formatter = NumberFormat.getInstance();
                // Fixed two decimals, so "5" becomes "5.00" with a currency symbol in front.
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                ret = currency.getSymbol() + formatter.format(Double.parseDouble(ret));
            } catch (IllegalArgumentException e) {
                ret = price;
            }

        }
        return ret;
    }

    public ElementHandler getHandler() {
        return new PriceHandler();
    }

    public class PriceHandler extends ElementHandler {
        @Override
        public void processAttribute(String namespace, String qName, String name,
                String value) throws ParseException {
            // Only the unprefixed currencycode attribute counts, matched without regard to case.
            if (namespace.equals("") && name.toLowerCase().equals("currencycode")) {
                priceCurrency = value;
            }
        }

        @Override
        public void processEndElement() throws ParseException {
            // Leaves price unchanged when the element has no text.
            if (value != null) {
                // Set the value of the price
                price = value;
            }
        }
    }
}
