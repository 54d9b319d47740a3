/*
 * Holds the data for one work shown in a list item: name, creation time, state text, a certificate
 * int, an icon resource id, a Bitmap icon with an ISBitmapType flag, a tag flag and an id. Each of
 * the three constructors fills a different subset, and every field a constructor skips keeps its
 * Java default until a setter is called.
 */
package com.pribera.app.bean;

import android.graphics.Bitmap;

public class Works {

	/**
	 * 作品实体类
	 */
	//作品名称

	private String worksName;
	//作品创建时间
	private String worksTime;
	//ListView Item左边icon
	private int worksIcon;
	//作品的Bitmap图标
	private Bitmap worksIconBitMap;
	//作品状态信息
	private String worksState;
	//作品证书
	private int worksCertificate;
	/**
	 * Only the full constructor or setISBitmapType sets this; the other constructors leave it
	 * false.
	 */
	private boolean ISBitmapType;
	//创建作品构造方法
	public Works(){}


	public Works(String worksName,int worksIcon,Bitmap worksIconBitMap,boolean ISBitmapType,String worksTime,String worksState,int worksCertificate) {
		this.worksName = worksName;
		this.worksIcon = worksIcon;
		this.worksIconBitMap = worksIconBitMap;
		this.ISBitmapType = ISBitmapType;
		this.worksTime = worksTime;
		this.worksState = worksState;
		this.worksCertificate = worksCertificate;
	}
	//作品构造方法
	public Works(String worksName, int worksIcon, String worksTime, String worksState, int worksCertificate) {
		this.worksName = worksName;
		this.worksIcon = worksIcon;
		this.worksTime = worksTime;
		this.worksState = worksState;
		this.worksCertificate = worksCertificate;
	}

	//关联作品的构造方法
	public Works(String worksName,int worksIcon, String worksTime,boolean isTag) {
		this.worksName = worksName;
		this.worksIcon = worksIcon;
		this.worksTime = worksTime;
		this.isTag = isTag;
	}

	public String getWorksName() {
		return worksName;
	}

	public void setWorksName(String worksName) {
		this.worksName = worksName;
	}

	public int getWorksIcon() {
		return worksIcon;
	}
	public String getWorksTime() {
		return worksTime;
	}

	public String getworksState(){
		return worksState;
	}
	//获取作品证书
	public int getWorksCertificate() {
		return worksCertificate;
	}

	/**
	 * setaName writes the same field as setWorksName.
	 */
	public void setaName(String worksName) {
		this.worksName = worksName;
	}

	public void setWorksIcon(int worksIcon) {
		this.worksIcon = worksIcon;
	}

	public void setWorksTime(String worksTime) {
		this.worksTime = worksTime;
	}

	//设置作品状态
	public void setWorksState(String worksState) {
		this.worksState = worksState;
	}

	public void setWorksCertificate(int worksCertificate){
		this.worksCertificate = worksCertificate;
	}

	public Bitmap getWorksIconBitMap() {
		return worksIconBitMap;
	}

	public void setWorksIconBitMap(Bitmap worksIconBitMap) {
		this.worksIconBitMap = worksIconBitMap;
	}

	public boolean isISBitmapType() {
		return ISBitmapType;
	}

	public void setISBitmapType(boolean ISBitmapType) {
		this.ISBitmapType = ISBitmapType;
	}

	/**
	 * Although it is declared after the constructors, this initializer runs before every
	 * constructor body, so the constructor that takes isTag is not overwritten by it.
	 */
	private boolean isTag = false;


	public boolean getIsTag(){
		return isTag;
	}

	public void setIsTag(boolean isT){
		isTag = isT;
	}

	/**
	 * id is a boxed Long and no constructor sets it, so it stays null until setId is called.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
