/*
 * Persists the tax and home-purchase calculator inputs in MMKVStore, one key per value, so they
 * survive restarts. Each property reads its key with a built-in default and clamps the value where
 * a range applies. Most setters clamp again before writing, so out-of-range input is stored at the
 * nearest bound. Deduction fields are kept under separate keys and rebuilt into a DeductionInput
 * on every load, which loadDeductionMonthlyTotal passes to DeductionCalculator. When no rate has
 * been saved, housingFundRate depends on cityName, and reset deletes every key so all getters
 * return their defaults again.
 */
package com.zalbebex.taxlog.store

import com.zalbebex.taxlog.tax.ContinuingEduType
import com.zalbebex.taxlog.tax.DeductionCalculator
import com.zalbebex.taxlog.tax.DeductionInput
import com.zalbebex.taxlog.tax.RentTier
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator
import com.zalbebex.taxlog.tax.SocialInsuranceProfile
import com.zalbebex.taxlog.util.MMKVStore

object CalcPrefs {
    private const val KEY_PREFIX = "calc_"

    // ==================== 年度薪酬总额 ====================
    private const val KEY_MONTHLY_SALARY = "calc_monthly_salary"
    private const val KEY_MONTHS_PAID = "calc_months_paid"
    private const val KEY_SOCIAL_MONTHLY = "calc_social_monthly"
    private const val KEY_CITY = "calc_city"
    private const val KEY_FUND_RATE = "calc_fund_rate"
    // 专项附加扣除 DeductionInput 字段
    private const val KEY_CHILD_COUNT = "calc_ded_child"
    private const val KEY_INFANT_COUNT = "calc_ded_infant"
    private const val KEY_EDU_TYPE = "calc_ded_edu_type"
    private const val KEY_EDU_MONTHS = "calc_ded_edu_months"
    private const val KEY_MEDICAL_SELF_PAID = "calc_ded_medical"
    private const val KEY_HOUSING_LOAN = "calc_ded_loan"
    private const val KEY_RENT_ENABLED = "calc_ded_rent"
    private const val KEY_RENT_TIER = "calc_ded_rent_tier"
    private const val KEY_ELDERLY_ENABLED = "calc_ded_elderly_enabled"
    private const val KEY_ELDERLY_SOLE = "calc_ded_elderly_sole"
    private const val KEY_ELDERLY_SHARED = "calc_ded_elderly_shared"

    // ==================== 购房支出页 ====================
    private const val KEY_LOAN_AMOUNT = "calc_loan_amount"
    private const val KEY_LOAN_YEARS = "calc_loan_years"
    private const val KEY_FUND_AMOUNT = "calc_fund_amount"
    private const val KEY_HOUSE_PRICE = "calc_house_price"
    private const val KEY_HOUSE_AREA = "calc_house_area"
    private const val KEY_DOWN_PAYMENT = "calc_down_payment"
    private const val KEY_RATE_PARAM = "calc_rate_param"
    private const val KEY_FIRST_MONTH = "calc_first_month"
    private const val KEY_INCLUDE_LOAN = "calc_include_loan"
    private const val KEY_INCLUDE_SOCIAL = "calc_include_social"
    private const val KEY_INCLUDE_CAR = "calc_include_car"
    private const val KEY_CITY_B = "calc_city_b"

    // ==================== 年度薪酬总额 ====================

    var monthlySalary: Double
        get() = MMKVStore.getDouble(KEY_MONTHLY_SALARY, 15000.0)
        set(value) = MMKVStore.putDouble(KEY_MONTHLY_SALARY, value.coerceAtLeast(0.0))

    /**
     * Clamped on both read and write, so a stored 0 reads as 1 and a stored 13 reads as 12.
     */
    var monthsPaid: Int
        get() = MMKVStore.getInt(KEY_MONTHS_PAID, 12).coerceIn(1, 12)
        set(value) = MMKVStore.putInt(KEY_MONTHS_PAID, value.coerceIn(1, 12))

    /**
     * Defaults to 0 and is floored at 0 only when written.
     */
    var socialInsuranceMonthly: Double
        get() = MMKVStore.getDouble(KEY_SOCIAL_MONTHLY, 0.0)
        set(value) = MMKVStore.putDouble(KEY_SOCIAL_MONTHLY, value.coerceAtLeast(0.0))

    /**
     * With no saved value this is the first entry of SocialInsuranceCalculator.PROFILES, so
     * reordering that list changes the default city.
     */
    var cityName: String
        get() = MMKVStore.getString(KEY_CITY, SocialInsuranceCalculator.PROFILES.first().cityName)
        set(value) = MMKVStore.putString(KEY_CITY, value)

    // 未保存时（NaN）取当前城市的公积金个人比例
    var housingFundRate: Double
        get() = MMKVStore.getDouble(KEY_FUND_RATE, Double.NaN).let {
            // The fallback is looked up from cityName on every read, so until a rate is saved it
            // follows city changes. The 0.05–0.12 clamp applies only to written values, so setting
            // 0.2 stores 0.12.
            if (it.isNaN()) SocialInsuranceCalculator.profile(cityName).housingFund.personal else it
        }
        set(value) = MMKVStore.putDouble(KEY_FUND_RATE, value.coerceIn(0.05, 0.12))

    /**
     * Resolved from the stored city name on each call, with nothing cached.
     */
    fun currentProfile(): SocialInsuranceProfile = SocialInsuranceCalculator.profile(cityName)

    // ==================== 专项附加扣除 ====================

    fun loadDeductionInput(): DeductionInput {
        // Only these two names map back to a type, and any other stored text reads as null.
        val eduType = when (MMKVStore.getString(KEY_EDU_TYPE, "")) {
            "ACADEMIC" -> ContinuingEduType.ACADEMIC
            "CERTIFICATE" -> ContinuingEduType.CERTIFICATE
            else -> null
        }
        // Compares the stored name with each constant, and a missing or unknown name falls back to
        // TIER_1.
        val rentTier = RentTier.values().firstOrNull {
            it.name == MMKVStore.getString(KEY_RENT_TIER, "")
        } ?: RentTier.TIER_1
        // Reads clamp again so that values stored out of range still give a valid input. Counts
        // are floored at 0, continuing education months are held to 0–48, the elderly share is
        // held to 0–1500 with 1500 as the default, and sole child defaults to true.
        return DeductionInput(
            infantCount = MMKVStore.getInt(KEY_INFANT_COUNT, 0).coerceAtLeast(0),
            childCount = MMKVStore.getInt(KEY_CHILD_COUNT, 0).coerceAtLeast(0),
            continuingEduType = eduType,
            continuingEduMonths = MMKVStore.getInt(KEY_EDU_MONTHS, 0).coerceIn(0, 48),
            medicalSelfPaid = MMKVStore.getDouble(KEY_MEDICAL_SELF_PAID, 0.0).coerceAtLeast(0.0),
            housingLoanEnabled = MMKVStore.getBoolean(KEY_HOUSING_LOAN, false),
            rentEnabled = MMKVStore.getBoolean(KEY_RENT_ENABLED, false),
            rentTier = rentTier,
            elderlyEnabled = MMKVStore.getBoolean(KEY_ELDERLY_ENABLED, false),
            elderlySoleChild = MMKVStore.getBoolean(KEY_ELDERLY_SOLE, true),
            elderlySharedMonthly = MMKVStore.getDouble(KEY_ELDERLY_SHARED, 1500.0).coerceIn(0.0, 1500.0)
        )
    }

    /**
     * Write clamps are looser than read clamps: months are only floored at 0 and the elderly share
     * is not clamped at all. Saving 60 months therefore reads back as 48, and saving 2000 reads
     * back as 1500.
     */
    fun saveDeductionInput(input: DeductionInput) {
        MMKVStore.putInt(KEY_INFANT_COUNT, input.infantCount.coerceAtLeast(0))
        MMKVStore.putInt(KEY_CHILD_COUNT, input.childCount.coerceAtLeast(0))
        // A null type is stored as an empty string, which the when in loadDeductionInput sends to
        // its else branch.
        MMKVStore.putString(KEY_EDU_TYPE, input.continuingEduType?.name ?: "")
        MMKVStore.putInt(KEY_EDU_MONTHS, input.continuingEduMonths.coerceAtLeast(0))
        MMKVStore.putDouble(KEY_MEDICAL_SELF_PAID, input.medicalSelfPaid.coerceAtLeast(0.0))
        MMKVStore.putBoolean(KEY_HOUSING_LOAN, input.housingLoanEnabled)
        MMKVStore.putBoolean(KEY_RENT_ENABLED, input.rentEnabled)
        // Stored by enum name, so renaming a RentTier constant makes saved values load as TIER_1.
        MMKVStore.putString(KEY_RENT_TIER, input.rentTier.name)
        MMKVStore.putBoolean(KEY_ELDERLY_ENABLED, input.elderlyEnabled)
        MMKVStore.putBoolean(KEY_ELDERLY_SOLE, input.elderlySoleChild)
        MMKVStore.putDouble(KEY_ELDERLY_SHARED, input.elderlySharedMonthly)
    }

    /**
     * Rebuilds the input from storage on each call, so it reflects the last saveDeductionInput and
     * not any unsaved edits.
     */
    fun loadDeductionMonthlyTotal(): Double =
        DeductionCalculator.calculate(loadDeductionInput()).monthlyTotal

    // ==================== 购房支出页 ====================

    var loanAmount: Double
        get() = MMKVStore.getDouble(KEY_LOAN_AMOUNT, 1_000_000.0)
        set(value) = MMKVStore.putDouble(KEY_LOAN_AMOUNT, value.coerceAtLeast(0.0))

    /**
     * Kept in 1–30 on both read and write, so 40 becomes 30.
     */
    var loanYears: Int
        get() = MMKVStore.getInt(KEY_LOAN_YEARS, 30).coerceIn(1, 30)
        set(value) = MMKVStore.putInt(KEY_LOAN_YEARS, value.coerceIn(1, 30))

    /**
     * Defaults to 0, and only writes are floored at 0.
     */
    var fundAmount: Double
        get() = MMKVStore.getDouble(KEY_FUND_AMOUNT, 0.0)
        set(value) = MMKVStore.putDouble(KEY_FUND_AMOUNT, value.coerceAtLeast(0.0))

    var housePrice: Double
        get() = MMKVStore.getDouble(KEY_HOUSE_PRICE, 3_000_000.0)
        set(value) = MMKVStore.putDouble(KEY_HOUSE_PRICE, value.coerceAtLeast(0.0))

    var houseArea: Double
        get() = MMKVStore.getDouble(KEY_HOUSE_AREA, 90.0)
        set(value) = MMKVStore.putDouble(KEY_HOUSE_AREA, value.coerceAtLeast(0.0))

    /**
     * Held to 0–100 on both read and write, with a default of 30.
     */
    var downPaymentRatio: Double
        get() = MMKVStore.getDouble(KEY_DOWN_PAYMENT, 30.0).coerceIn(0.0, 100.0)
        set(value) = MMKVStore.putDouble(KEY_DOWN_PAYMENT, value.coerceIn(0.0, 100.0))

    /**
     * Default 9.0. Negative writes become 0, and reads are not clamped.
     */
    var rateParam: Double
        get() = MMKVStore.getDouble(KEY_RATE_PARAM, 9.0)
        set(value) = MMKVStore.putDouble(KEY_RATE_PARAM, value.coerceAtLeast(0.0))

    /**
     * Held to 0–12 on both read and write, with a default of 0.
     */
    var firstPaymentMonth: Int
        get() = MMKVStore.getInt(KEY_FIRST_MONTH, 0).coerceIn(0, 12)
        set(value) = MMKVStore.putInt(KEY_FIRST_MONTH, value.coerceIn(0, 12))

    /**
     * The three include flags default to true, so a fresh install counts all three.
     */
    var isLoanIncluded: Boolean
        get() = MMKVStore.getBoolean(KEY_INCLUDE_LOAN, true)
        set(value) = MMKVStore.putBoolean(KEY_INCLUDE_LOAN, value)

    var isSocialIncluded: Boolean
        get() = MMKVStore.getBoolean(KEY_INCLUDE_SOCIAL, true)
        set(value) = MMKVStore.putBoolean(KEY_INCLUDE_SOCIAL, value)

    var isCarIncluded: Boolean
        get() = MMKVStore.getBoolean(KEY_INCLUDE_CAR, true)
        set(value) = MMKVStore.putBoolean(KEY_INCLUDE_CAR, value)

    /**
     * The default is a fixed name that does not depend on SocialInsuranceCalculator.PROFILES.
     */
    var cityBName: String
        get() = MMKVStore.getString(KEY_CITY_B, "上海")
        set(value) = MMKVStore.putString(KEY_CITY_B, value)

    // ==================== 通用 ====================

    fun reset() {
        // Every stored key must be listed here. A key left out keeps its value across reset while
        // the rest return to their defaults.
        listOf(
            KEY_MONTHLY_SALARY, KEY_MONTHS_PAID, KEY_SOCIAL_MONTHLY, KEY_CITY,
            KEY_FUND_RATE,
            KEY_CHILD_COUNT, KEY_INFANT_COUNT, KEY_EDU_TYPE, KEY_EDU_MONTHS,
            KEY_MEDICAL_SELF_PAID, KEY_HOUSING_LOAN, KEY_RENT_ENABLED, KEY_RENT_TIER,
            KEY_ELDERLY_ENABLED, KEY_ELDERLY_SOLE, KEY_ELDERLY_SHARED,
            KEY_LOAN_AMOUNT, KEY_LOAN_YEARS, KEY_FUND_AMOUNT,
            KEY_HOUSE_PRICE, KEY_HOUSE_AREA, KEY_DOWN_PAYMENT,
            KEY_RATE_PARAM, KEY_FIRST_MONTH,
            KEY_INCLUDE_LOAN, KEY_INCLUDE_SOCIAL, KEY_INCLUDE_CAR, KEY_CITY_B
        ).forEach(MMKVStore::remove)
    }
}
