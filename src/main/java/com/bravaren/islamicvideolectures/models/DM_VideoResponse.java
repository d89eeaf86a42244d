/*
 * Holder for a paged video list: a more-pages flag, page, limit, an explicit flag and the items.
 */
package com.bravaren.islamicvideolectures.models;

import java.util.List;

public class DM_VideoResponse {
    public boolean has_more;
    public int page;
    public int limit;
    public boolean explicit;
    public List<Video_DailyMotion> list;
}
