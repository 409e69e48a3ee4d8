package com.torsavia.hijikatakun.BilledItems;

//課金アイテム情報クラス
public class BilledItem {

    //タイトル
    public String title;
    //プロダクトID
    public String productId;
    //ステータス 1:未課金 2:課金済み 3:既存ユーザー購入済み
    public int status;



}
