package com.talreria.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A content group as the content server lists it.
 */
public class CategoryContentList {

	private final List<CategoryContent> categoryContent = new ArrayList<CategoryContent>();

	public List<CategoryContent> getCategoryContent() {
		return categoryContent;
	}
}
