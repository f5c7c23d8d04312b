package com.calvodex.sdpod.v3api.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeMap;

public class AssetApiUtil {
	
/**
 * Builds one ResourceDepreciationValue row per month from the first depreciation month, using the
 * type named in tm. The rows are merged into resourceDO and the result is taken from them. Returns
 * 0 when the type fields are blank or Resources is absent.
 */
public static Double depreciationCalculation(Object rId, TreeMap tm, DataObject resourceDO) throws Exception{
		
		double declinePercent = 0d, cost = 0d, depreciatedCost = 0d, depreciationValue = 0d, salvageValue = 0d, usefulLife = 0d, diffMonth = 0d, remainingLife = 0d;
		int day = 0, month = 0, year = 0, currentMonth = 0;
		double totalDepreciation = 0d, depreciationPercent = 0d, depreciatedPercent = 0d, purchaseCost = 0d;
		Double resCost = 0d;
		Calendar calendar = null;
				
		// Every value in tm is cast to String, so any other type throws ClassCastException. Absent
		// or empty numeric fields leave their value at 0, and non-numeric text throws
		// NumberFormatException.
		String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId"), tempDepreciationType = (String)tm.get("DepreciationType"),
				tempSalvageValue = (String)tm.get("SalvageValue"), tempDeclinePercent = (String)tm.get("DeclinePercent"), 
				tempDepreciationPercent = (String)tm.get("DepreciationPercent"), tempUsefulLife = (String)tm.get("UsefulLife");
		
		if ((tempSalvageValue != null) && (!tempSalvageValue.equals(""))){
			salvageValue = Double.parseDouble(tempSalvageValue);
		}
		
		if ((tempDeclinePercent != null) && (!tempDeclinePercent.equals(""))){
			declinePercent = Double.parseDouble(tempDeclinePercent);
		}
		
		if ((tempDepreciationPercent != null) && (!tempDepreciationPercent.equals(""))){
			depreciationPercent = Double.parseDouble(tempDepreciationPercent);
		}
		
		if ((tempUsefulLife != null) && (!tempUsefulLife.equals(""))){
			usefulLife = Double.parseDouble(tempUsefulLife);
		}
		
		if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("")){
			// Only the first Resources row and the first ResourceCost row are read.
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")){
				Row resourceRow = resourceDO.getFirstRow("Resources");
				Long acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
				
				if (acquisitionDate != null && acquisitionDate > 0){
					// The fields come from the JVM's default time zone, so the day and month read
					// here can differ from another zone's for the same millis.
					calendar = Calendar.getInstance(java.util.Locale.US);
					calendar.setTimeInMillis(acquisitionDate);
					month = calendar.get(Calendar.MONTH);
					year = calendar.get(Calendar.YEAR);
					day = calendar.get(Calendar.DATE);
					
					// Mid-month rule: an asset acquired on day 1 to 15 starts depreciating in its
					// own month, and one acquired on day 16 or later starts the next month.
					// Acquired on the 20th of December, the first row is January of the following
					// year.
					if (day <= 15){
						currentMonth = month;
					}
					
					else if (month == Calendar.DECEMBER){
						currentMonth = Calendar.JANUARY;
						year = year + 1;
					}
					
					else{
						currentMonth = month + 1;
					}
				}
				
				if (resourceDO.containsTable("ResourceCost")){
					Row costRow = resourceDO.getFirstRow("ResourceCost");
					resCost = (Double)costRow.get("COST");
					
					if (resCost != null && resCost > 0.0d){
						// cost and purchaseCost start equal. cost may be rebased by the declining
						// methods, while purchaseCost stays the denominator of DEPRECIATEDPERCENT.
						cost = (Double)costRow.get("COST");
						purchaseCost = (Double)costRow.get("COST");
					}
				}
				
				DataObject addCalDo = null;
				DataObject calDo=DataAccessUtil.getInstance().constructDataObject();
				
				// Rows are built only with an acquisition date, a positive cost and salvage no
				// greater than cost. Otherwise nothing is merged and the method returns 0.
				if (acquisitionDate != null && acquisitionDate != 0 && resCost != null && resCost > 0.0d && salvageValue <= cost){
					// the type id has to be numeric
					new Long(tempDepreciationTypeId);
					
					if (tempDepreciationType.trim().equals("Straight Line")){
						if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")){
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							remainingLife = usefulLife;
							
							for (int i = 0; i < usefulLife; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								// In this branch UsefulLife counts months. Cost 1200, salvage 0
								// and life 12 give 100 a month; the twelfth month reaches 0 and is
								// written by the block after the loop.
								depreciationValue = ((cost - salvageValue)/usefulLife);
								calRow.set("DEPRECIATIONVALUE", new Double (depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								depreciatedCost = (cost - totalDepreciation);
								
								// The break comes before BOOKVALUE is set and before the row is
								// added, so the overshooting month is dropped. The block after the
								// loop writes that month again with the book value clamped to
								// salvage. Math.ceil lets a tiny floating remainder count as zero.
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								// MONTH holds Calendar's zero-based index (JANUARY is 0, DECEMBER
								// is 11). Setting -1 here lets the shared increment at the end of
								// the iteration give January of the new year.
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								remainingLife = remainingLife - 1;
								// REMAININGLIFE is the months left after this row, truncated to an
								// int.
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);							
							}
							
							//last month
							if (flag){
								remainingLife = remainingLife - 1;
								// The last charge is whatever is left above salvage, so the final
								// book value equals salvage exactly. No row is written when
								// nothing remains.
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}					
						}
						else{
							// With no useful life, the length is derived from the yearly percent.
							// 25% gives 1200 / 25 = 48 months.
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							
							/*
							 * u = useful life in months
							 * p = yearly depreciation percent
							 * u = 1200 / p
							 */
							diffMonth = (1200 / depreciationPercent);
							
							//round off the no. of months
							remainingLife = Math.ceil(diffMonth);
							
							/*
							 * depreciation percent = p
							 * depreciation value for a month = v
							 * salvage value = s
							 * cost = c
							 * 
							 * v = (c - s) * (p / 100) / 12
							 */
							depreciationValue = ((cost - salvageValue) * (depreciationPercent / 100) / 12);							
							
							// diffMonth may be fractional and i < diffMonth runs ceil(diffMonth)
							// times. 7% a year gives 171.43 months and 172 iterations, matching
							// remainingLife.
							for (int i = 0; i < diffMonth; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								depreciatedCost = (cost - totalDepreciation);
								
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));													
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							
							//last month
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}					
						}
					}
					
					else if (tempDepreciationType.trim().equals("Double Declining Balance")){
						int totalMonths = 12;
						
						// usefulLife is in months. Sixty months give lifeYear 5, a straight-line
						// rate of 20%, and 40% a year here. The base excludes salvage, which is
						// applied only as the floor.
						double totalDepOfYear = 0d, lifeYear = usefulLife / totalMonths;
						
						//rate = 100 / life years * 2
						double straightLineDepRate = (1 / lifeYear * 100), decPerYear = straightLineDepRate * 2;
						
						Boolean flag = false;
						double lastBookValue = cost, lastTotalDepreciation = 0d;
						remainingLife = usefulLife;
						
						for (int i = 0; i < usefulLife; i++){
							Row calRow = new Row("ResourceDepreciationValue");
							
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							
							depreciationValue = ((cost * (decPerYear / 100)) / 12);
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							
							totalDepreciation += depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							
							totalDepOfYear += depreciationValue;
							
							// Book value is the start-of-year base minus this year's depreciation.
							// Because cost is rebased each December, the percentage below divides
							// by purchaseCost, which is never rebased.
							depreciatedCost = (cost - totalDepOfYear);
							
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
								flag = true;
								break;
							}
							
							// Rebasing happens at each calendar December, not twelve months after
							// acquisition, so the first year may be partial. With cost 10000 and
							// 40% a year, after a full year cost becomes 6000 and the monthly
							// charge drops from 333.33 to 200.
							if (currentMonth == Calendar.DECEMBER){
								year = year + 1;
								currentMonth = -1;
								cost = depreciatedCost;							
								totalDepOfYear = 0;
							}
							
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
					
							calDo.addRow(calRow);
							
							currentMonth = currentMonth + 1;
							
						}
						
						//last month
						if (flag){
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							
							if (depreciationValue > 0){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								calDo.addRow(calRow);
							}
						}
					}
					
					else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")){
						Boolean flag = false, nextYear = false;
						
						double lastBookValue = cost, lastTotalDepreciation = 0d, n = usefulLife;						
						// m is the sum of the year digits: for n = 5, m = 15. n is decremented
						// each December, so it counts the years left.
						double m = (((n + 1) * n) / 2);
						int acquiMonth = currentMonth;										
						
						// Only this method reads UsefulLife as years; it is turned into months
						// here. Every other branch already treats it as months.
						usefulLife = usefulLife * 12;
						remainingLife = usefulLife;
						
						for (int i = 0; i < usefulLife; i++){
							Row calRow = new Row("ResourceDepreciationValue");
							
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							
							if (nextYear == false){
								// n * (12 - acquiMonth) / (12 - acquiMonth) reduces to n, so the
								// first-year monthly charge is (c - s) * n / (12m). With c = 1500,
								// s = 0 and n = 5 that is 41.67. acquiMonth is at most 11, so the
								// divisor is never zero.
								depreciationValue = (((cost - salvageValue) / (12d * m)) * (n * (12 - acquiMonth)) / (12 - acquiMonth));
							}
							
							else{
								if (n != 0){
									depreciationValue = (((cost - salvageValue) / (12d * m)) * (12d * n + acquiMonth ) /12d);
								}
								
								else{
									depreciationValue = (((cost - salvageValue) / (12d * m)) * (12d * n + acquiMonth ) / acquiMonth);
								}
							}
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							
							totalDepreciation += depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							
							// Unlike the declining methods, cost is not rebased here, so book
							// value is purchase cost minus all depreciation so far.
							depreciatedCost = (cost - totalDepreciation);
							
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
								flag = true;
								break;
							}
							
							if (currentMonth == Calendar.DECEMBER){
								year = year + 1;
								currentMonth = -1;
								n = n - 1;
								nextYear = true;
							}
							
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							
							depreciatedPercent = ((totalDepreciation/purchaseCost) * 100);
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
							
							currentMonth = currentMonth + 1;
						
							calDo.addRow(calRow);							
						}
						
						//last month
						if (flag){
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							
							if (depreciationValue > 0){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								calDo.addRow(calRow);
							}
						}
					}
					
					else if (tempDepreciationType.trim().equals("Declining Balance")){
						if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")){
							int totalMonths = 12;
							// Single declining balance: the rate is 100 / life in years, so sixty
							// months give 20% a year.
							double totalDepOfYear = 0d, lifeYear = usefulLife / totalMonths, decPerYear = (1 / lifeYear * 100);
							
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							remainingLife = new Double(usefulLife).intValue();
							
							for (int i = 0; i < usefulLife; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								depreciationValue = ((cost * (decPerYear / 100)) / 12);
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								totalDepOfYear += depreciationValue;
								
								depreciatedCost = (cost - totalDepOfYear);
								
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;							
									totalDepOfYear = 0;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}
						}
						
						else{
							double totalDepOfYear = 0d;
							// DeclinePercent is a yearly percent. 20 gives 0.2 a year and a life
							// of 1200 / 20 = 60 months.
							double decPerYear = (declinePercent / 100);
							
							Boolean flag = false;
							// lastBookValue starts at 0, not cost. If the first month already
							// reaches salvage, the final charge is not positive and no row is
							// written.
							double lastBookValue = 0d, lastTotalDepreciation = 0d;
							
							//u = 1200 / d (in months)
							diffMonth = (1200 / declinePercent);
							
							remainingLife = Math.ceil(diffMonth);
							
							for (int i = 0; i < diffMonth; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								//v = c * D / 12
								depreciationValue = (cost * decPerYear / 12);
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								totalDepOfYear += depreciationValue;
								
								depreciatedCost = (cost - totalDepOfYear);
								
								// Here the book value stops at or below salvage, with no separate
								// zero check.
								if (Math.ceil(depreciatedCost) <= salvageValue){
									flag = true;
									break;
								}

								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;							
									totalDepOfYear = 0;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));	
								
								currentMonth = currentMonth + 1;
								
								calDo.addRow(calRow);
							}
							
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);									
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}
						}
					}
					
					// The rows are merged into the caller's resourceDO, while the return value is
					// computed from calDo alone.
					resourceDO.merge(calDo);
					return getCurentBookValueOfAsset(calDo);
				}
			}
		}
		// Reached when the type id or name is blank, or resourceDO is empty or lacks Resources.
		return 0d;
	}
	
	

}
