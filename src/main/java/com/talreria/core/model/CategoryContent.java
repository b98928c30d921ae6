package com.talreria.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of a content group, with the headers of its entries.
 */
public class CategoryContent {

	private final List<ContentHeader> headers = new ArrayList<ContentHeader>();

	public List<ContentHeader> getHeaders() {
		return headers;
	}
}
