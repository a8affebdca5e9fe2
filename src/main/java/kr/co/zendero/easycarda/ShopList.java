/*
 * Plain holder for one shop's six text fields, all set together by the constructor and readable
 * directly within the package. Every field except shopowner also has a getter and setter, so
 * shopowner changes only through package access.
 */
package kr.co.zendero.easycarda;

public class ShopList {

    String shopname;
    String shoptid;
    String shopbizno;
    String shopaddr;
    String shoptel;
    String shopowner;

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }

    public String getShoptid() {
        return shoptid;
    }

    public void setShoptid(String shoptid) {
        this.shoptid = shoptid;
    }

    public String getShopbizno() {
        return shopbizno;
    }

    public void setShopbizno(String shopbizno) {
        this.shopbizno = shopbizno;
    }

    public String getShopaddr() {
        return shopaddr;
    }

    public void setShopaddr(String shopaddr) {
        this.shopaddr = shopaddr;
    }

    public String getShoptel() {
        return shoptel;
    }

    public void setShoptel(String shoptel) {
        this.shoptel = shoptel;
    }

    /**
     * Arguments are stored as given, with no checks, so a null stays null.
     */
    public ShopList(String shopname, String shoptid, String shopbizno, String shopaddr, String shoptel, String shopowner) {
        this.shopname = shopname;
        this.shoptid = shoptid;
        this.shopbizno = shopbizno;
        this.shopaddr = shopaddr;
        this.shoptel = shoptel;
        this.shopowner = shopowner;
    }
}
