/*
 * Resets the cached category value, runs GetCategoriesRequest, and checks that a 200 reply was
 * parsed into the category table. The stored rows include Bikes (id 11) under parent 10, and
 * Lessons (id 21).
 */
package com.ebay.app.networking;

import com.ebay.app.AppTestCase;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.networking.api.GetCategoriesRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CategoriesDownloadTest extends AppTestCase {

    @Test
    public void categoryReplyIsParsedAndStored() {
        // As the splash screen forces a full load when a 304 finds no rows.
        CacheDBWorker cache = new CacheDBWorker();
        cache.updateValue("category", "0");
        cache.close();
        GetCategoriesRequest request = new GetCategoriesRequest();
        // execute must succeed, and httpStatus records the reply's status code, which must be a
        // full 200 rather than a 304.
        assertTrue(request.execute(RuntimeEnvironment.getApplication()));
        assertEquals(200, request.httpStatus);

        CategoryDBWorker db = new CategoryDBWorker();
        try {
            assertEquals("Bikes", db.getCategoryName("11"));
            assertEquals("10", db.getParentId("11"));
            assertEquals("Lessons", db.getCategoryName("21"));
        } finally {
            db.close();
        }
    }
}
