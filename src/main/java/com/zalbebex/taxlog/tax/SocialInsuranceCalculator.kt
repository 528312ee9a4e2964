/*
 * Social insurance and housing fund ("五险一金") by city. A profile holds a city's contribution
 * base limits and the personal and employer rates; calculate clamps the salary into the base range
 * and prices each item on that base.
 */
package com.zalbebex.taxlog.tax

/** 一项缴费比例：个人、单位（小数，0.08 即 8%）。 */
data class RatePair(val personal: Double, val employer: Double)

/** 城市档位；[maternity] 为 null 表示该市生育保险已并入医疗保险。 */
data class SocialInsuranceProfile(
    val cityName: String,
    val baseLower: Double,
    val baseUpper: Double,
    val pension: RatePair,
    val medical: RatePair,
    val unemployment: RatePair,
    val injury: RatePair,
    val maternity: RatePair?,
    val housingFund: RatePair
)

/**
 * Each amount is rounded to fen on its own, before any totals are formed.
 */
data class InsuranceItem(val name: String, val personalAmount: Double, val employerAmount: Double)

/** [items] 依次为各险种，住房公积金固定在最后一项。 */
data class SocialInsuranceResult(
    val items: List<InsuranceItem>,
    val personalTotal: Double,
    val employerTotal: Double,
    val total: Double,
    val base: Double
)

object SocialInsuranceCalculator {

    /** 参考档位（2024 年度前后的基数与比例），各地每年调整，以当地社保部门为准。 */
    val PROFILES: List<SocialInsuranceProfile> = listOf(
        SocialInsuranceProfile(
            "北京", 6821.0, 35283.0, RatePair(0.08, 0.16), RatePair(0.02, 0.098),
            RatePair(0.005, 0.005), RatePair(0.0, 0.004), null, RatePair(0.12, 0.12)
        ),
        SocialInsuranceProfile(
            "上海", 7384.0, 36921.0, RatePair(0.08, 0.16), RatePair(0.02, 0.10),
            RatePair(0.005, 0.005), RatePair(0.0, 0.0016), null, RatePair(0.07, 0.07)
        ),
        SocialInsuranceProfile(
            "广州", 5284.0, 26421.0, RatePair(0.08, 0.15), RatePair(0.02, 0.055),
            RatePair(0.002, 0.008), RatePair(0.0, 0.002), RatePair(0.0, 0.0085), RatePair(0.05, 0.05)
        ),
        SocialInsuranceProfile(
            "深圳", 2360.0, 27549.0, RatePair(0.08, 0.16), RatePair(0.02, 0.05),
            RatePair(0.003, 0.007), RatePair(0.0, 0.0014), RatePair(0.0, 0.0045), RatePair(0.05, 0.05)
        ),
        SocialInsuranceProfile(
            "杭州", 4462.0, 24930.0, RatePair(0.08, 0.16), RatePair(0.02, 0.095),
            RatePair(0.005, 0.005), RatePair(0.0, 0.002), null, RatePair(0.12, 0.12)
        )
    )

    /** 按城市名查档位，未找到时回退到第一个城市。 */
    fun profile(cityName: String): SocialInsuranceProfile =
        PROFILES.firstOrNull { it.cityName == cityName } ?: PROFILES.first()

    /**
     * 缴费基数 = 工资限定在 [baseLower, baseUpper]；公积金个人与单位均按 [fundRate] 缴存。
     */
    fun calculate(salary: Double, profile: SocialInsuranceProfile, fundRate: Double): SocialInsuranceResult {
        // coerceIn needs baseLower ≤ baseUpper, which every listed profile keeps: for example,
        // Shenzhen with a salary of 2000 pays on 2360, and Beijing with 40000 pays on 35283.
        val base = salary.coerceIn(profile.baseLower, profile.baseUpper)
        fun item(name: String, r: RatePair) =
            InsuranceItem(name, Money.round(base * r.personal), Money.round(base * r.employer))
        // listOfNotNull drops maternity when the profile has none, so a result holds five or six
        // items and the housing fund stays last.
        val items = listOfNotNull(
            item("养老保险", profile.pension),
            item("医疗保险", profile.medical),
            item("失业保险", profile.unemployment),
            item("工伤保险", profile.injury),
            profile.maternity?.let { item("生育保险", it) },
            item("住房公积金", RatePair(fundRate, fundRate))
        )
        // Totals add items that are already rounded, so they match the shown rows: Beijing at
        // 15000 with fundRate 0.12 gives 3375 personal and 5805 employer, a total of 9180.
        val personal = Money.round(items.sumOf { it.personalAmount })
        val employer = Money.round(items.sumOf { it.employerAmount })
        return SocialInsuranceResult(items, personal, employer, Money.round(personal + employer), base)
    }
}
