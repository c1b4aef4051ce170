package ru.zaltevio.mydss.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Используется для изменения формата
 * даты и времени.
 *
 */
public class TimeUtils
{

	/**
	 * Форматы вывода даты и времени
	 */
	public enum TimeFormat
	{
		Full, ddmmyy, ddmm, hhmm, hhmmss;
	}

	/**
	 * @return разница в секундах между локальной таймзоной и БСВ (Гринвич)
	 */
	public static int getDifferenceReceiverAndGMTinSeconds()
	{
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The raw offset ignores daylight saving: a +3 h zone gives 10800.
		int rawOffset = tz.getRawOffset();
		return rawOffset / 1000;
	}

	/**
	 * Данный метод используется для получения
	 * разницы между текущими даннами и переданной датой.
	 *
	 * @param time Дата значение которой необходимо получить.
	 *
	 * @return Разница в минутах между текущими даннами и
	 * переданой датой
	 */
	public static String getDifTime(long time)
	{
		return getMinutes(System.currentTimeMillis() - time);
	}

	public static String convertDate(int time)
	{
		String result = "";
		// Pads a single digit: 7 becomes "07".
		if (time < 10)
		{
			result = result + "0";
		}
		return result + time;
	}

	/**
	 * Возвращает количество полных лет,
	 * прошедших с переданной даты.
	 *
	 * @return Возраст в годах.
	 */
	public static int getAge(long time)
	{
		// Uses the default time zone. If the birthday falls later in this year's calendar (month,
		// then day), one year is taken off the year difference.
		Calendar now = Calendar.getInstance();
		int nowyear = now.get(Calendar.YEAR);
		int nowmonth = now.get(Calendar.MONTH);
		int nowday = now.get(Calendar.DAY_OF_MONTH);

		now.setTimeInMillis(time);
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);

		int ageInYears = nowyear - year;

		if (nowmonth < month)
		{
			ageInYears--;
		} else if (nowmonth == month)
		{
			if (nowday < day)
			{
				ageInYears--;
			}
		}

		return ageInYears;
	}

	/**
	 * Данный метод используется для получения значений
	 * конкретной даты. Можно получить в формате
	 * {@link TimeFormat TimeFormat}
	 *
	 * @param format Формат в котором необходимо получить дату.
	 *
	 * @return Дата в заданом формате.
	 */
	public static String getCurrentDateTime(TimeFormat format)
	{
		// getDateTime expects seconds, so milliseconds are divided by 1000.
		return getDateTime(System.currentTimeMillis() / 1000L, format);
	}

	/**
	 * Данный метод используется для получения значений
	 * конкретной даты. Можно получить в формате
	 * {@link TimeFormat TimeFormat}
	 *
	 * @param format Формат в котором необходимо получить дату.
	 *
	 * @return Дата в заданом формате.
	 */
	public static String getDateTime(long datetime, TimeFormat format)
	{
		// datetime is in Unix seconds and is shown in the device's time zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(datetime * 1000L);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH начинается с нуля
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		String result = "";
		switch (format)
		{
			case ddmm:
				result = convertDate(day) + "." + convertDate(month);
				break;
			case ddmmyy:
				// Prints the full year, not two digits.
				result = convertDate(day) + "." + convertDate(month) + "." + year;
				break;
			case hhmm:
				result = convertDate(hour) + ":" + convertDate(minute);
				break;
			case Full:
				result = convertDate(day) + "." + convertDate(month) + "." + year + " " + convertDate(hour) + ":" + convertDate(minute);
				break;
			case hhmmss:
				result = convertDate(hour) + ":" + convertDate(minute) + ":" + convertDate(second);
				break;
		}
		return result;
	}

	/**
	 * Используется для получения часов
	 *
	 * @param duration Продолжительность в миллисекундах
	 *
	 * @return Читабельный вид "количество часов"
	 */
	public static String getHours(int duration)
	{
		// Integer division rounds down, and zero is shown as 1: 5400000 ms gives "1", 0 gives "1".
		int hour = duration / (1000 * 60 * 60);
		if (hour == 0)
		{
			hour = 1;
		}
		return "" + hour;
	}

	/**
	 * Используется для получения минут
	 *
	 * @param duration Продолжительность в миллисекундах
	 *
	 * @return Читабельный вид "количество минут"
	 */
	public static String getMinutes(long duration)
	{
		// 90000 ms gives "1". Anything under a minute also gives "1".
		long minute = duration / (1000 * 60);
		if (minute == 0)
		{
			minute = 1;
		}
		return "" + minute;
	}

	/**
	 * Используется для изменения формата
	 * продолжительности
	 *
	 * @param duration Продолжительность в миллисекундах
	 *
	 * @return Читабельный вид "количество секунд"
	 */
	public static String getSeconds(int duration)
	{
		// Under one second gives "1": 999 ms gives "1".
		int second = duration / (1000);
		if (second == 0)
		{
			second = 1;
		}
		return "" + second;
	}
}
