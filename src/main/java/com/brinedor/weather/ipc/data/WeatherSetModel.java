/*
 * Bundles the current weather and the daily forecast into one Parcelable, so both can travel as a
 * single Bundle value or Intent extra. Each part is written as a Java-serialized object, so both
 * model classes must stay Serializable. writeToParcel and the Parcel constructor must handle the
 * two fields in the same order: weatherModel first, then dailyModel.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * The current weather and the forecast, passed between the main app and the widget.
 */
public class WeatherSetModel implements Parcelable {
	private final WeatherModel weatherModel;
	private final WeatherDailyModel dailyModel;

	public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
		this.weatherModel = weatherModel;
		this.dailyModel = dailyModel;
	}

	protected WeatherSetModel(Parcel in) {
		// Reads back in the order writeToParcel wrote. If either side were swapped, the cast would
		// meet the wrong class and throw ClassCastException.
		weatherModel = (WeatherModel) in.readSerializable();
		dailyModel = (WeatherDailyModel) in.readSerializable();
	}

	public WeatherModel getWeatherModel() {
		return weatherModel;
	}

	public WeatherDailyModel getDailyModel() {
		return dailyModel;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(weatherModel);
		dest.writeSerializable(dailyModel);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Android looks up this field by name to rebuild the object, both for getParcelable in
	 * WeatherDataManager and for the Intent extra WeatherClientService broadcasts.
	 */
	public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
		@Override
		public WeatherSetModel createFromParcel(Parcel in) {
			return new WeatherSetModel(in);
		}

		@Override
		public WeatherSetModel[] newArray(int size) {
			return new WeatherSetModel[size];
		}
	};
}
