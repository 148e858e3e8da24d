package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.model.Category;
import com.ebay.app.util.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CategoryHandler is a SAX-based XML parser that can build a Category List from an
 * Category List XML Document.
 */

public class CategoryHandler extends DefaultHandler {

    private static final String TAG = CategoryHandler.class.getSimpleName();
    /**
     * Various XML Tag Names for parsing
     */
    private static final String ID = "id";

    private static final String ID_NAME = "id-name";

    private static final String PARENT_ID = "parent-id";

    /**
     * Category List Object
     */
    private List<Category> categoryList = null;

    /**
     * Stack to loop through categories and sub categories
     */
    private Stack<Category> stack;
    /**
     * StringBuilder for startElement, endElement, and characters methods
     */
    private StringBuilder charBuffer;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Initialize Category List and Stack when start of document called
        categoryList = new ArrayList<Category>();
        stack = new Stack<Category>();

        // The synthetic root stays at the bottom of the stack. Top-level categories get it as
        // parent and bump its child count. It is in the list first, since its end tag never comes.
        if (AppConfig.getInstance().CREATE_ROOT_CATEGORY) {

            // ALL ADS category
            Category catgory = new Category();
            catgory.setCategoryId(CategoryDBWorker.rootCategoryId);
            catgory.setCategoryName(AppHelper.getInstance().getString(R.string.AllAds));
            catgory.setParentCategoryName("");
            categoryList.add(catgory);
            stack.push(catgory);

        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        if (AppConfig.getInstance().SUPPORTS_FREE_CATEGORY) {

            // FREE STUFF category
            Category cgory = new Category();
            cgory.setCategoryId("55555");
            cgory.setCategoryName(AppHelper.getInstance().getString(R.string.freebie));
            cgory.setParentId(CategoryDBWorker.rootCategoryId);
            cgory.setParentCategoryName("");
            // Inserted just before the last entry. With 10 categories it goes to index 9, and the
            // former last entry becomes the 11th.
            categoryList.add(categoryList.size() - 1, cgory);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Initialize Char Buffer
        charBuffer = new StringBuilder();

        // Check if the tag is a Category Tag
        if (localName.equals("category")) {
            if (!stack.empty()) {
                // The child count goes to the enclosing category when the child opens, even if the
                // child is later blacklisted.
                stack.peek().incrementChildCount();
            }
            // Pushes new Category when an opening <category> tag happens
            Category category = new Category();
            category.setCategoryId(attributes.getValue(ID));
            stack.push(category);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // If Category Tag has ended, pop() off the stack and put the object in the categoryList
        if (localName.equals("category")) {

            // Children close before their parent, so a blacklisted category's descendants are
            // already in the list. Only the category itself is dropped.
            boolean skipCategory = false;
            if (AppConfig.getInstance().categoryBlacklist != null) {
                for (String blacklistItem : AppConfig.getInstance().categoryBlacklist) {
                    if (blacklistItem.equals(stack.peek().getCategoryId())) {
                        skipCategory = true;
                        break;
                    }
                }
            }

            if (skipCategory) {
                Log.e(TAG, "skipping category id " + stack.peek().getCategoryId() + " '" + stack.peek().getCategoryName() + "'");

                // pop off and discard
                stack.pop();
            } else {

                // A category with id "0" always gets the All Ads name, whatever localized-name
                // said.
                if (stack.peek().getCategoryId().equals("0")) {
                    stack.peek().setCategoryName(AppHelper.getInstance().getString(R.string.AllAds));
                }
                Category category = stack.pop();

                if (!stack.empty()) {
                    // An explicit parent-id element takes priority over the id of the enclosing
                    // category.
                    if (category.getParentId() == null) {
                        category.setParentId(stack.peek().getCategoryId());
                    }
                }

                if (!stack.empty()) {
                    category.setParentCategoryName(stack.peek().getCategoryName());
                } else {
                    category.setParentCategoryName("");
                }

                // Categories are added when they close, so children always come before their
                // parents in the list.
                categoryList.add(category);
            }
        // Else, check to see which tag ended and update the latest ended category's properties
        } else if (localName.equals("localized-name")) {

            // These fields go to the innermost open category. They may appear anywhere in it
            // except inside a nested category.
            stack.peek().setCategoryName(charBuffer.toString());

        // Else, check to see which tag ended and update the latest ended category's properties
        } else if (localName.equals("parent-id")) {

            stack.peek().setParentId(charBuffer.toString());
        }
        // Else, check to see which tag ended and update the latest ended category's properties
         else if (localName.equals("id-name")) {

            stack.peek().setIdName(charBuffer.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Appends characters to the charBuffer
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

}
