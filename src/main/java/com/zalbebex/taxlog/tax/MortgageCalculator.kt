/*
 * Home and car loan repayment: equal-payment (等额本息) and equal-principal (等额本金) schedules,
 * commercial plus provident-fund combined loans, and the rate and loan-amount helpers of the loan
 * form. Every amount in a schedule is rounded to fen and the last period clears the remainder.
 */
package com.zalbebex.taxlog.tax

import java.io.Serializable
import kotlin.math.pow

enum class RepaymentMethod { EQUAL_PAYMENT, EQUAL_PRINCIPAL }

/** 利率定价方式：直接用 LPR、LPR 打折、LPR 加减基点。 */
enum class RateAlgorithm { LPR, DISCOUNT, SPREAD }

/**
 * 贷款参数，随 Intent 传递。[loanAmount] 为贷款总额（组合贷含公积金部分 [fundAmount]），
 * 利率均为年利率百分数（3.5 即 3.5%），[firstPaymentMonth] 为首次还款月份（0 表示未指定）。
 */
data class MortgageInput(
    val loanAmount: Double,
    val annualRate: Double,
    val years: Int,
    val method: RepaymentMethod,
    val fundAmount: Double,
    val fundRate: Double,
    val firstPaymentMonth: Int
) : Serializable

/** 一期还款：[remaining] 为本期还款后的剩余本金。 */
data class MortgagePayment(
    val period: Int,
    val payment: Double,
    val principal: Double,
    val interest: Double,
    val remaining: Double
)

/** [monthlyPayment] 为首期月供；合计由还款计划逐期求和。 */
data class MortgageResult(
    val monthlyPayment: Double,
    val totalInterest: Double,
    val totalPayment: Double,
    val schedule: List<MortgagePayment>
)

object MortgageCalculator {

    /** 等额本息月供 = P·r(1+r)^n / ((1+r)^n − 1)；月利率为 0 时为 P / n。 */
    fun equalPayment(principal: Double, monthlyRate: Double, months: Int): Double {
        if (months <= 0) return 0.0
        if (monthlyRate == 0.0) return Money.round(principal / months)
        val f = (1 + monthlyRate).pow(months)
        return Money.round(principal * monthlyRate * f / (f - 1))
    }

    /** 单笔贷款：[annualRatePercent] 为年利率百分数，期数 = [years] × 12。 */
    fun calculateLoan(amount: Double, annualRatePercent: Double, years: Int, method: RepaymentMethod): MortgageResult =
        result(schedule(amount, annualRatePercent / 100.0 / 12.0, years * 12, method))

    /** 组合贷：商贷 = 总额 − 公积金部分，按 annualRate；公积金部分按 fundRate；两份计划逐月相加。 */
    fun calculateCombined(input: MortgageInput, method: RepaymentMethod): MortgageResult {
        val months = input.years * 12
        val commercial = schedule(input.loanAmount - input.fundAmount, input.annualRate / 1200.0, months, method)
        val fund = schedule(input.fundAmount, input.fundRate / 1200.0, months, method)
        return result(commercial.zip(fund) { a, b ->
            MortgagePayment(
                a.period,
                Money.round(a.payment + b.payment),
                Money.round(a.principal + b.principal),
                Money.round(a.interest + b.interest),
                Money.round(a.remaining + b.remaining)
            )
        })
    }

    /** 按房价估算贷款额 = 房价 ×（1 − 首付比例%）；面积只作展示，不影响贷款额。 */
    @Suppress("UNUSED_PARAMETER")
    fun loanFromHousePrice(price: Double, area: Double, downPaymentPercent: Double): Double =
        Money.round(price * (1 - downPaymentPercent / 100.0))

    /** 执行利率：LPR 原值；折扣 param 为几折（9.0 即 9 折）；基点 param 为 BP（50 即 +0.5%）。 */
    fun resolveRate(base: Double, algorithm: RateAlgorithm, param: Double): Double = when (algorithm) {
        RateAlgorithm.LPR -> base
        RateAlgorithm.DISCOUNT -> base * param / 10.0
        RateAlgorithm.SPREAD -> base + param / 100.0
    }

    private fun schedule(principal: Double, monthlyRate: Double, months: Int, method: RepaymentMethod): List<MortgagePayment> {
        val fixed = equalPayment(principal, monthlyRate, months)
        val part = if (months > 0) Money.round(principal / months) else 0.0
        var remaining = principal
        return (1..months).map { period ->
            val interest = Money.round(remaining * monthlyRate)
            val paid = when {
                period == months -> remaining
                method == RepaymentMethod.EQUAL_PAYMENT -> fixed - interest
                else -> part
            }.coerceAtMost(remaining)
            remaining = Money.round(remaining - paid)
            MortgagePayment(period, Money.round(paid + interest), Money.round(paid), interest, remaining)
        }
    }

    private fun result(schedule: List<MortgagePayment>) = MortgageResult(
        monthlyPayment = schedule.firstOrNull()?.payment ?: 0.0,
        totalInterest = Money.round(schedule.sumOf { it.interest }),
        totalPayment = Money.round(schedule.sumOf { it.payment }),
        schedule = schedule
    )
}
