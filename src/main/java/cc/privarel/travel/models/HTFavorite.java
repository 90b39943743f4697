/*
 * Groups favorites into separate lists of products, articles, discounts and merchants, each with
 * its own item type, as one serializable value.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTFavorite implements Serializable{
    /// products
    public List<HtFavoriteProduct>products;
    /// articles
    public List<HtFavoriteArticle> articles;
    /// discounts
    public List<HtFavoriteDiscount> discounts;
    /// merchants
    public List<HtFavoriteMerchant> merchants;

}
