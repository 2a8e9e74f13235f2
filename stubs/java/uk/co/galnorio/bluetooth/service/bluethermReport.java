// Stand-in for uk.co.galnorio.bluetooth.service.bluethermReport, the reading that the thermometer
// vendor's separate service app sends in a Message's Bundle (not in this tree, not served): the
// fields the app reads, written to and read from a Parcel in this order.
package uk.co.galnorio.bluetooth.service;

import android.os.Parcel;
import android.os.Parcelable;

public class bluethermReport implements Parcelable {

	public double Input1Reading;
	public double Input1Trim;
	public String emissivityValue;

	public bluethermReport(double input1Reading, double input1Trim, String emissivityValue) {
		Input1Reading = input1Reading;
		Input1Trim = input1Trim;
		this.emissivityValue = emissivityValue;
	}

	/** A reading with nothing measured. */
	public static bluethermReport getEmptyReading() {
		return new bluethermReport(0, 0, "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(Input1Reading);
		out.writeDouble(Input1Trim);
		out.writeString(emissivityValue);
	}

	public static final Parcelable.Creator<bluethermReport> CREATOR = new Parcelable.Creator<bluethermReport>() {
		@Override
		public bluethermReport createFromParcel(Parcel in) {
			return new bluethermReport(in.readDouble(), in.readDouble(), in.readString());
		}

		@Override
		public bluethermReport[] newArray(int size) {
			return new bluethermReport[size];
		}
	};
}
