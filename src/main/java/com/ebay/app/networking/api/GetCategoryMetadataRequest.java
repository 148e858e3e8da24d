/*
 * Fetches the attribute metadata for one category and parses it into a CategoryMetadata.
 * Subclasses choose the URL path through getPath and the parse mode through getPost. The
 * constructor builds the URL and sets the etag from the cache so the server can answer 304, which
 * counts as success.
 */
package com.ebay.app.networking.api;

import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.model.Ad;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

public class GetCategoryMetadataRequest extends ClassifiedsApi<CategoryMetadata> {
	protected String categoryId;
    protected Ad ad;

	public GetCategoryMetadataRequest(String categoryId) {
		this.categoryId = categoryId;
		
		this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        // getPath is called from the constructor, so an override runs before the subclass's own
        // fields are set and must not rely on them.
        this.url += getPath() + categoryId;

        // Set the etag from the cache
        CacheDBWorker worker = new CacheDBWorker();
        // The cached etag is looked up under the request's URL string.
        setEtag(worker.getValue(getURLString()));
	}

	public GetCategoryMetadataRequest (Ad ad) {
		this(ad.getCategoryId());
        this.ad = ad;
	}

    @Override
    public void addHttpHeaders(HttpRequestBase post) throws Exception {
        super.addHttpHeaders(post);

        post.setHeader("Cache-Control", "no-store");
    }

    public boolean onHTTP304(AbstractHttpClient httpClient, HttpResponse response, InputStream in) {
        setErrorCode(ApiErrorCode.NoError);
        return false;
    }

    @Override
    public CategoryMetadata processReply() throws ParserConfigurationException, SAXException, IOException {
		// getPost picks the parse mode, and GetCategoryAttributesPostRequest returns true.
		CategoryMetadata metadata = XMLParser.parseAttributes(categoryId, getResultStream(), getPost());
		getResultStream().close();

		return metadata;
	}

    protected String getPath() {
        return null;
    }

    protected String getEtagKey() {
        return null;
    }

    protected boolean getPost() {
        return false;
    }

    public Ad getAd() {
        return ad;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
