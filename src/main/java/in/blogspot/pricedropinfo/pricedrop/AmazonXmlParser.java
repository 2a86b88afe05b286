/*
 * Turns an XML item-lookup response into a map from each item's ASIN to that item's details: name,
 * price, list price as MRP, discount, detail URL, large image URL and the website given to the
 * constructor. It is a recursive-descent reader over one XmlPullParser. Each read method requires
 * the parser to be on its element's start tag and loops over child start tags until the element's
 * own end tag. It passes known children to a deeper reader, sends the rest to skip, and returns
 * with the parser on that end tag. A new parser is created for each parse call, so one instance
 * can parse several responses.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AmazonXmlParser {
    // We don't use namespaces
    private static final String ns = "";
    /**
     * Copied unchanged into every item's WebSite entry.
     */
    public String website="";
    public AmazonXmlParser(String website){
        this.website=website;
    }

    public HashMap<String, HashMap<String, String>> parse(String xmlResponse) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();

        // With namespace processing off, tags are matched by their plain names.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlResponse));
        // nextTag moves past the XML declaration and whitespace to the root start tag. readFeed
        // then requires that tag to be ItemLookupResponse and throws XmlPullParserException if it
        // is not.
        parser.nextTag();

        return readFeed(parser);

    }

    private HashMap<String, HashMap<String, String>> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, HashMap<String, String>> productMap= new HashMap<>();

        parser.require(XmlPullParser.START_TAG, ns, "ItemLookupResponse");

        // The loop stops at the root's end tag, because every child element is consumed up to its
        // own end tag before next() is called again.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A response without Items gives an empty map; if there are several Items elements,
            // only the last one's items are kept.
            if (name.equals("Items")) {
                productMap = readItems(parser);
            } else {
                skip(parser);
            }
        }
        return productMap;
    }


    private HashMap<String, HashMap<String, String>> readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Items");
        // A fresh map, so it holds only the items of this Items element.
        HashMap<String, HashMap<String, String>> productMap= new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Item")) {
                HashMap<String, String> item=readItem(parser);
                // Items are keyed by ASIN. An item without one goes under "", and a repeated code
                // replaces the earlier item. An item without a price (no offers, e.g. out of
                // stock) is left out.
                if(!item.get("Price").isEmpty()) productMap.put(item.get("ProductCode"),item);
            } else {
                skip(parser);
            }
        }
        return productMap;
    }

    private HashMap<String, String> readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Item");

        // Each field starts as "", so a missing tag still leaves a complete map. productName and
        // MRP, however, take what attrMap holds, which is null when ItemAttributes has no Title or
        // ListPrice.
        String productName="";
        String price="";
        String affURL="";
        String imageURL="";
        String productCode="";
        String MRP="";

        HashMap<String, String> itemAttrMap = new HashMap<>();

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("ASIN")) {
                productCode=readResponseString(parser,"ASIN");
            } else if (name.equals("DetailPageURL")) {
                affURL=readResponseString(parser,"DetailPageURL");
            } else if (name.equals("LargeImage")) {
                imageURL=readLargeImage(parser);
            } else if (name.equals("ItemAttributes")) {
                HashMap<String, String> attrMap= readItemAttributes(parser);
                productName=attrMap.get("title");
                MRP=attrMap.get("maximumRetailPrice");
            } else if (name.equals("Offers")) {
                // The price is the last amount found inside Offers, or "" when there is none.
                price=readOffers(parser);
            } else {
                skip(parser);
            }
        }

        // An item without a list price sells at its price, so its discount is 0.
        if(MRP==null || MRP.isEmpty()) MRP=price;
        HashMap<String, String> productMap = new HashMap<>();
        productMap.put("ProductCode", productCode);
        productMap.put("ProductName",productName);
        productMap.put("MRP", MRP);
        // Discount is the rounded percentage below MRP, e.g. price 750 and MRP 1000 give 100 - 75
        // = 25. An item without a price gets no discount, and readItems leaves it out.
        if(!price.isEmpty()) productMap.put("Discount", String.valueOf(Math.round(100 - Float.valueOf(price) / Float.valueOf(MRP) * 100)));
        productMap.put("AffURL",affURL);
        productMap.put("Price", price);
        productMap.put("ProductImage",imageURL);
        productMap.put("WebSite",website);

        return productMap;
    }

    /**
     * Reads a text-only element and leaves the parser on its end tag, as each caller's loop
     * expects.
     */
    private String readResponseString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String value = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return value;
    }
    /**
     * Returns the last URL child of LargeImage, or "" when there is none.
     */
    private String readLargeImage(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "LargeImage");
        String url="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("URL")) {
                url=readResponseString(parser,"URL");
            } else {
                skip(parser);
            }
        }
        return url;
    }

    /**
     * Collects only Title and ListPrice, under the keys title and maximumRetailPrice that readItem
     * looks up.
     */
    private HashMap<String, String> readItemAttributes(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "ItemAttributes");
        HashMap<String, String> attrMap = new HashMap<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Title")) {
                String title=readResponseString(parser,"Title");
                attrMap.put("title", title);
            } else if (name.equals("ListPrice")) {
                String maximumRetailPrice=readListPrice(parser);
                attrMap.put("maximumRetailPrice", maximumRetailPrice);
            } else {
                skip(parser);
            }
        }
        return attrMap;
    }

    private String readOffers(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "Offers");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // With several Offer elements, the last one's amount is kept.
            if (name.equals("Offer")) {
                amount = readOffer(parser);
            } else {
                skip(parser);
            }
        }
        return amount;
    }
    private String readOffer(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "Offer");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Within an Offer, the last OfferListing wins.
            if (name.equals("OfferListing")) {
                amount = readOfferListing(parser);
            } else {
                skip(parser);
            }
        }
        return amount;
    }

    private String readOfferListing(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "OfferListing");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Price and SalePrice both set amount, so whichever comes later wins: a Price followed
            // by a SalePrice gives the sale price.
            if (name.equals("Price")) {
                amount = readPrice(parser);
            }else if (name.equals("SalePrice")) {
                amount = readSalePrice(parser);
            } else {
                skip(parser);
            }
        }
        return amount;
    }

    private String readListPrice(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "ListPrice");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Amount")) {
                amount = readResponseString(parser, "Amount");
                // Drops the last two characters of the amount text: "123456" becomes "1234".
                amount=amount.substring(0,amount.length()-2);
            } else {
                skip(parser);
            }
        }
        return amount;
    }
    private String readPrice(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "Price");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Amount")) {
                amount = readResponseString(parser, "Amount");
                // Same trimming as in readListPrice.
                amount=amount.substring(0,amount.length()-2);
            } else {
                skip(parser);
            }
        }
        return amount;
    }

    private String readSalePrice(XmlPullParser parser) throws XmlPullParserException, IOException{
        parser.require(XmlPullParser.START_TAG, ns, "SalePrice");
        String amount="";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Amount")) {
                amount = readResponseString(parser, "Amount");
                // Same trimming as in readListPrice.
                amount=amount.substring(0,amount.length()-2);
            } else {
                skip(parser);
            }
        }
        return amount;
    }


    /**
     * Consumes the current element and everything inside it by counting depth. Starting at <a>,
     * the events <b>, </b>, </a> take depth to 2, 1 and 0, which leaves the parser on </a>, so the
     * caller's next() moves past it. Calling it anywhere but a start tag throws
     * IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * When the element has text, returns that text and moves to the next tag, which
     * readResponseString requires to be the element's end tag. An empty element such as
     * <ASIN></ASIN> gives "", with the parser already on its end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }


}
