/*
 * Comprehensive income (wages and the other labour-type incomes): cumulative monthly withholding,
 * the annual settlement, the year-end bonus choice and a reverse solve from net pay to gross pay.
 */
package com.zalbebex.taxlog.tax

/** 工资薪金按月输入：月工资、已发月数（第 n 个月）、每月社保公积金个人部分、每月专项附加扣除。 */
data class SalaryInput(
    val monthlySalary: Double,
    val monthsPaid: Int,
    val monthlyInsuranceDeduction: Double,
    val monthlyLoadDeduction: Double
)

/** 累计预扣结果；[bracket] 为本月累计所得所在档位，[effectiveRate] = 累计税额 / 累计工资。 */
data class WithholdingResult(
    val taxThisMonth: Double,
    val taxCumulative: Double,
    val taxableCumulative: Double,
    val effectiveRate: Double,
    val bracket: TaxBracket,
    val netIncome: Double
)

/** 年度汇算输入，全部为全年金额；劳务、稿酬、特许权为税前收入。 */
data class SettlementInput(
    val annualSalary: Double,
    val laborIncome: Double = 0.0,
    val manuscriptIncome: Double = 0.0,
    val royaltyIncome: Double = 0.0,
    val socialInsurance: Double = 0.0,
    val specialDeduction: Double = 0.0,
    val prepaidTax: Double = 0.0
)

/**
 * At most one of refund and additionalTax is positive, since both come from the same
 * prepaid-minus-payable difference, and both are 0 when prepaid tax equals the tax payable.
 */
data class SettlementResult(
    val totalIncome: Double,
    val deductions: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val taxPayable: Double,
    val refund: Double,
    val additionalTax: Double
)

/** 年终奖对比输入：奖金、其他综合所得收入（全年）、全年社保、全年专项附加扣除。 */
data class BonusInput(
    val annualBonus: Double,
    val otherIncome: Double,
    val socialInsurance: Double,
    val specialDeduction: Double
)

/**
 * SAME is chosen only when the rounded difference between merged and standalone tax is exactly 0.
 */
enum class MergeChoice { STANDALONE, MERGED, SAME }

/**
 * 两种方式的全年税额，以及归属奖金的税后金额（奖金 − 该方式下比「其他收入单独计税」多缴的税）。
 */
data class BonusComparison(
    val standaloneTax: Double,
    val mergedTax: Double,
    val standaloneNet: Double,
    val mergedNet: Double,
    val mergedMinusStandalone: Double,
    val recommended: MergeChoice
)

object ComprehensiveIncomeCalculator {
    /** 基本减除费用：每月 5000，全年 60000。 */
    private const val MONTHLY_BASIC = 5000.0
    private const val ANNUAL_BASIC = 60000.0

    /**
     * 累计预扣法：第 n 个月累计应纳税所得额 = n ×（工资 − 5000 − 社保 − 专项），不低于 0；
     * 本月税额 = 第 n 月累计税额 − 第 n−1 月累计税额。
     */
    fun cumulativeWithholding(input: SalaryInput): WithholdingResult {
        // A monthsPaid of 0 or less counts as the first month, so the previous cumulative taxable
        // is 0 and this month's tax equals the cumulative tax.
        val n = input.monthsPaid.coerceAtLeast(1)
        // This can be negative for low salaries; it is clamped to 0 only after multiplying by the
        // month count.
        val monthlyTaxable = input.monthlySalary - MONTHLY_BASIC -
            input.monthlyInsuranceDeduction - input.monthlyLoadDeduction
        // Example: salary 20000, insurance 2000 and special 0 give a monthly taxable of 13000; in
        // month 3 the taxable is 39000 and the previous is 26000.
        val taxable = Money.round((monthlyTaxable * n).coerceAtLeast(0.0))
        val previous = (monthlyTaxable * (n - 1)).coerceAtLeast(0.0)
        // Continuing the example, 39000 × 10% − 2520 = 1380 cumulative, and 26000 × 3% = 780
        // previous, so this month's tax is 600.
        val cumulative = TaxTables.ANNUAL.tax(taxable)
        val thisMonth = Money.round(cumulative - TaxTables.ANNUAL.tax(previous))
        // gross is cumulative, so effectiveRate is cumulative tax over cumulative salary, not this
        // month's share.
        val gross = input.monthlySalary * n
        // netIncome subtracts insurance and this month's tax from one month's salary; special
        // deductions lower taxable income only and are not taken from pay.
        return WithholdingResult(
            taxThisMonth = thisMonth,
            taxCumulative = cumulative,
            taxableCumulative = taxable,
            effectiveRate = if (gross > 0) cumulative / gross else 0.0,
            bracket = TaxTables.ANNUAL.bracketOf(taxable),
            netIncome = Money.round(input.monthlySalary - input.monthlyInsuranceDeduction - thisMonth)
        )
    }

    /**
     * 年度汇算：收入额 = 工资 + 劳务 × 80% + 稿酬 × 80% × 70% + 特许权 × 80%；
     * 扣除 = 60000 + 社保 + 专项；应纳税额与已预缴比较得出退税或补税。
     */
    fun annualSettlement(input: SettlementInput): SettlementResult {
        // Example: labour 10000 adds 8000, and manuscript 10000 adds 5600 (80% × 70%).
        val income = Money.round(
            input.annualSalary + input.laborIncome * 0.8 +
                input.manuscriptIncome * 0.8 * 0.7 + input.royaltyIncome * 0.8
        )
        val deductions = Money.round(ANNUAL_BASIC + input.socialInsurance + input.specialDeduction)
        val taxable = Money.round((income - deductions).coerceAtLeast(0.0))
        val tax = TaxTables.ANNUAL.tax(taxable)
        // A positive diff means too much was prepaid (refund); a negative diff means tax is still
        // owed.
        val diff = Money.round(input.prepaidTax - tax)
        return SettlementResult(
            totalIncome = income,
            deductions = deductions,
            taxableIncome = taxable,
            bracket = TaxTables.ANNUAL.bracketOf(taxable),
            taxPayable = tax,
            refund = diff.coerceAtLeast(0.0),
            additionalTax = (-diff).coerceAtLeast(0.0)
        )
    }

    /**
     * 全年一次性奖金：单独计税按奖金 ÷ 12 查月度税率表，奖金 × 税率 − 速算扣除数，其他收入单独按年度表；
     * 并入综合所得则全部按年度表计税。税少者为推荐。
     */
    fun compareAnnualBonus(input: BonusInput): BonusComparison {
        val bonus = input.annualBonus.coerceAtLeast(0.0)
        val deductions = ANNUAL_BASIC + input.socialInsurance + input.specialDeduction
        // When otherIncome is below the deductions the argument is negative and TaxTable.tax
        // returns 0, so the unused deductions are lost in the standalone case.
        val otherTax = TaxTables.ANNUAL.tax(input.otherIncome - deductions)
        // The bracket is chosen on bonus / 12, but its rate applies to the whole bonus: 36000
        // gives 3000, which is 3% and 1080 tax, while 36012 gives 3001, which is 10% and 3601.2 −
        // 210 = 3391.2.
        val b = TaxTables.MONTHLY.bracketOf(bonus / 12.0)
        val bonusTax = Money.round((bonus * b.rate - b.quickDeduction).coerceAtLeast(0.0))
        val standalone = Money.round(bonusTax + otherTax)
        val merged = TaxTables.ANNUAL.tax(input.otherIncome + bonus - deductions)
        // A positive diff means merging costs more, so standalone is recommended.
        val diff = Money.round(merged - standalone)
        return BonusComparison(
            standaloneTax = standalone,
            mergedTax = merged,
            standaloneNet = Money.round(bonus - bonusTax),
            mergedNet = Money.round(bonus - (merged - otherTax)),
            mergedMinusStandalone = diff,
            recommended = when {
                diff > 0 -> MergeChoice.STANDALONE
                diff < 0 -> MergeChoice.MERGED
                else -> MergeChoice.SAME
            }
        )
    }

    /**
     * 由目标税后月薪反推税前月薪：对月薪二分，使第 [months] 个月的累计预扣到手额等于目标。
     * [socialTotal]、[special] 为每月社保个人部分与每月专项附加扣除。
     */
    fun reverseFromNetSalary(netTarget: Double, months: Int, socialTotal: Double, special: Double): Double {
        // A target of zero or less returns 0 without searching.
        if (netTarget <= 0.0) return 0.0
        fun net(gross: Double) =
            cumulativeWithholding(SalaryInput(gross, months, socialTotal, special)).netIncome
        var lo = 0.0
        // The bound doubles until net(hi) reaches the target, and the bisection keeps that true:
        // hi only ever moves to a mid whose net is at least the target.
        var hi = (netTarget + socialTotal + MONTHLY_BASIC + special) * 2
        while (net(hi) < netTarget) hi *= 2
        // 100 halvings shrink the interval far below one fen, so hi ends on the smallest gross
        // found whose net meets the target.
        repeat(100) {
            val mid = (lo + hi) / 2
            if (net(mid) < netTarget) lo = mid else hi = mid
        }
        return Money.round(hi)
    }
}
