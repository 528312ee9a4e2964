/*
 * Housing provident fund withdrawal estimates for the common cases: renting, buying a home,
 * repaying a home loan and retirement. Rent withdrawals are capped monthly per city.
 */
package com.zalbebex.taxlog.tax

/**
 * Declaration order matters because the tool form's scenario select uses each constant's index in
 * values() as its option value.
 */
enum class FundWithdrawalScenario(val displayName: String) {
    RENT("租房提取"),
    PURCHASE("购房提取"),
    LOAN_REPAYMENT("偿还房贷提取"),
    RETIREMENT("离退休销户提取")
}

/** [balance] 为账户余额，[monthlyBase] 为月缴存额（个人 + 单位）。 */
data class ProvidentFundInput(
    val balance: Double,
    val monthlyBase: Double,
    val scenario: FundWithdrawalScenario
)

/** [withdrawable] 为一年内（或一次性）可提取总额；一次性提取时 [monthlyQuota] 为 0，反之 [lumpSum] 为 0。 */
data class ProvidentFundResult(
    val withdrawable: Double,
    val lumpSum: Double,
    val monthlyQuota: Double,
    val note: String
)

object ProvidentFundCalculator {
    /** 租房每月提取上限（参考值，各地按年调整）；未列出的城市按 1500。 */
    private val RENT_CAPS = mapOf("北京" to 2000.0, "上海" to 3000.0, "广州" to 2000.0, "深圳" to 2000.0, "杭州" to 2130.0)
    private const val DEFAULT_RENT_CAP = 1500.0

    fun calculate(input: ProvidentFundInput, cityName: String): ProvidentFundResult {
        val balance = input.balance.coerceAtLeast(0.0)
        return when (input.scenario) {
            FundWithdrawalScenario.RENT -> {
                // The lookup needs an exact city-name match; any other name, including cities
                // present only in the social-insurance profiles, falls back to 1500.
                val cap = RENT_CAPS[cityName] ?: DEFAULT_RENT_CAP
                // Example: Shanghai with a balance of 20000 gives a quota of 3000 a month and a
                // withdrawable amount of min(20000, 36000) = 20000.
                val quota = minOf(cap, balance)
                ProvidentFundResult(
                    minOf(balance, cap * 12), 0.0, quota,
                    "$cityName 租房提取每月不超过 ${Money.format(cap, false)} 元，且以账户余额为限"
                )
            }
            // Purchase and retirement both return the whole clamped balance as a lump sum with a
            // monthly quota of 0.
            FundWithdrawalScenario.PURCHASE -> ProvidentFundResult(
                balance, balance, 0.0, "购买自住住房可一次性提取，以房款（扣除贷款部分）和账户余额为限"
            )
            FundWithdrawalScenario.LOAN_REPAYMENT -> {
                // A negative monthly base counts as 0: a base of 2000 with a balance of 15000
                // gives 2000 a month and min(15000, 24000) = 15000 in the year.
                val quota = minOf(input.monthlyBase.coerceAtLeast(0.0), balance)
                ProvidentFundResult(
                    minOf(balance, quota * 12), 0.0, quota, "偿还自住住房贷款可按月提取，每月不超过月缴存额与当月还款额"
                )
            }
            FundWithdrawalScenario.RETIREMENT -> ProvidentFundResult(
                balance, balance, 0.0, "离休、退休时可销户，一次性提取账户全部余额"
            )
        }
    }
}
