/*
 * Provider whose data is one flat list, either filtered or full.
 */
package com.weltazo.lib.ui.content.base.provider;

import com.weltazo.wflibrary.content.WFSubContent;

import java.util.List;

public interface ContentProvider<Content extends WFSubContent> extends Provider{

    List<Content> getContent();
}
