package com.talvatia.infbase;

public class WeatherInfo {
	/**
	 * 当地天气
	 */
	public static final int ShowType_Local = 0;//当地天气
	/**
	 * 当地周边天气。
	 */
	public static final int ShowType_LocalZone = 1;//周边天气
	/**
	 * 国家级城市天气
	 */
	public static final int ShowType_CountryCapitals = 2;//国家级城市
	/**
	 * 省会城市天气
	 */
	public static final int ShowType_ProvinceCapitals = 3;
	/**
	 * 大中城市天气
	 */
	public static final int ShowType_BigCities =4;
	/**
	 * 观光城市天气
	 */
	public static final int ShowType_SightSee = 5;
	
	/**
	 *  天气区域名称
	 */
	public String AreaName;
	/**
	 * 天气
	 */
	public int Weather1;
	/**
	 * 气象
	 */
	public int Weather2;
	/**
	 * 气温
	 */
	public String Temperature;
	/**
	 * 风速风向
	 */
	public String Wind;

	/**
	 * 获取天气
	 * 
	 * @param showType
	 *            :值为 ShowType_LocalZone ～ShowType_SightSee.
	 *            <ul>
	 *            <li>ShowType_LocalZone 当地周边天气，
	 *            <li>ShowType_CountryCapitals 国家级城市，
	 *            <li>ShowType_ProvinceCapitals 省级城市，
	 *            <li>ShowType_BigCities 大中城市，
	 *            <li>ShowType_SightSee 观光城市。
	 *            </ul>
	 */
	public native boolean getNextWeather(int showType);
	
	/**
	 * 设置当前城市，用于获取当地天气
	 * @param areaName: 城市名称
	 */
	public native static void setLocalWeatherArea(String areaName);
}
