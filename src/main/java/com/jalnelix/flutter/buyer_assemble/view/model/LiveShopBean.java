/*
 * Holds a shop's profile and counters as mutable fields: text such as name, logo and city, int
 * counts for credit, grade, sales and customers, a list of strings and a followed flag. No method
 * derives anything; each getter returns its field and each setter replaces it.
 */
package com.jalnelix.flutter.buyer_assemble.view.model;

import java.io.Serializable;
import java.util.List;

public class LiveShopBean implements Serializable{

    /**
     * Plain string with no link to LiveInfoBean's shopId inside this class; nothing here keeps the
     * two consistent.
     */
    private String shopId;
    private String shopName;
    private String shopLogo;
    private String shopImg;
    private String shopNote;
    /**
     * Kept as a String rather than a number, so its text is returned exactly as set and no
     * arithmetic or formatting is done here.
     */
    private String rebuyRate;
    private String shopCity;
    private String nation;
    private String nikename;
    /**
     * Every int below reads 0 when never set, so an unset count and a real zero look the same to
     * callers.
     */
    private int shopCreditType;
    private int shopCreditNum;
    private int shopGrade;
    private int soldout;
    private int soldout30;
    private int itemCount;
    private int payBuyCnt;
    private int regularCustomerNum;
    private int collectedNum;
    /**
     * The setter keeps the caller's list reference and the getter hands back that same reference,
     * so changes made through either side show up in this bean; it is null until set.
     */
    private List<String> sayingAuthors;
    /**
     * False when never set; as a primitive boolean its getter uses the is- prefix.
     */
    private boolean followed;

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public String getShopImg() {
        return shopImg;
    }

    public void setShopImg(String shopImg) {
        this.shopImg = shopImg;
    }

    public String getShopNote() {
        return shopNote;
    }

    public void setShopNote(String shopNote) {
        this.shopNote = shopNote;
    }

    public String getRebuyRate() {
        return rebuyRate;
    }

    public void setRebuyRate(String rebuyRate) {
        this.rebuyRate = rebuyRate;
    }

    public String getShopCity() {
        return shopCity;
    }

    public void setShopCity(String shopCity) {
        this.shopCity = shopCity;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getNikename() {
        return nikename;
    }

    public void setNikename(String nikename) {
        this.nikename = nikename;
    }

    public int getShopCreditType() {
        return shopCreditType;
    }

    public void setShopCreditType(int shopCreditType) {
        this.shopCreditType = shopCreditType;
    }

    public int getShopCreditNum() {
        return shopCreditNum;
    }

    public void setShopCreditNum(int shopCreditNum) {
        this.shopCreditNum = shopCreditNum;
    }

    public int getShopGrade() {
        return shopGrade;
    }

    public void setShopGrade(int shopGrade) {
        this.shopGrade = shopGrade;
    }

    public int getSoldout() {
        return soldout;
    }

    public void setSoldout(int soldout) {
        this.soldout = soldout;
    }

    public int getSoldout30() {
        return soldout30;
    }

    public void setSoldout30(int soldout30) {
        this.soldout30 = soldout30;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getPayBuyCnt() {
        return payBuyCnt;
    }

    public void setPayBuyCnt(int payBuyCnt) {
        this.payBuyCnt = payBuyCnt;
    }

    public int getRegularCustomerNum() {
        return regularCustomerNum;
    }

    public void setRegularCustomerNum(int regularCustomerNum) {
        this.regularCustomerNum = regularCustomerNum;
    }

    public int getCollectedNum() {
        return collectedNum;
    }

    public void setCollectedNum(int collectedNum) {
        this.collectedNum = collectedNum;
    }

    /**
     * Callers iterating this must handle null, since the field has no default list.
     */
    public List<String> getSayingAuthors() {
        return sayingAuthors;
    }

    public void setSayingAuthors(List<String> sayingAuthors) {
        this.sayingAuthors = sayingAuthors;
    }
}
