/*
 * Expands one client command line into text sent to the MUD server or shown as a note. process
 * strips an optional #n repeat prefix, then routes each repetition to the #var, #math, #if or
 * #note handler or, for plain text, through substitute and out via sendFn. Substitution fills %n
 * captures, @msdp.name and @name from the caller's maps. vars is the only state, changed in place
 * by #var and #math, so later commands given the same map see the new values. #if feeds its branch
 * commands back into process, and #math and #if share an integer evaluator that yields 0 or false
 * instead of throwing.
 */
package com.bravitix.client

// Process commands with variable substitution and loop support
object CommandProcessor {
    
    // Process a command - may expand into multiple commands if loop is specified
    // Format: #5 command  - repeats command 5 times
    // Supports: %1, %2 capture groups, @var variable substitution, @msdp.var MSDP data substitution
    fun process(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>,
                sendFn: (String) -> Unit, noteFn: (String) -> Unit) {
        
        val trimmed = cmd.trim()
        if (trimmed.isEmpty()) return
        
        // Check for repeat command (#n): #5 text
        val (repeatCount, actualCmd) = parseRepeatCount(trimmed)
        
        // Each repetition dispatches and substitutes again, so a repeated update compounds, e.g.
        // "#3 #math n @n+1" with n="0" leaves n at "3".
        repeat(repeatCount) {
            // Handle special commands
            when {
                // The prefixes include a trailing space, so a bare "#var" or "#note" falls to the
                // else branch and is sent as text.
                actualCmd.startsWith("#var ") -> handleVar(actualCmd, captures, vars, msdp)
                actualCmd.startsWith("#math ") -> handleMath(actualCmd, captures, vars, msdp)
                actualCmd.startsWith("#if ") -> handleIf(actualCmd, captures, vars, msdp, sendFn, noteFn)
                actualCmd.startsWith("#note ") -> handleNote(actualCmd, captures, vars, msdp, noteFn)
                else -> {
                    // Regular MUD command - substitute and send
                    val expanded = substitute(actualCmd, captures, vars, msdp)
                    sendFn("$expanded\r\n")
                }
            }
        }
    }
    
    /**
     * Splits "#<digits> <rest>" into a count and the rest, e.g. "#3 north" gives (3, "north");
     * anything else, such as "#var x 1", comes back unchanged with a count of 1.
     */
    private fun parseRepeatCount(cmd: String): Pair<Int, String> {
        if (!cmd.startsWith("#")) return Pair(1, cmd)
        
        val match = Regex("^#(\\d+)\\s+(.+)$").find(cmd)
        if (match != null) {
            val count = match.groupValues[1].toIntOrNull() ?: 1
            val actualCmd = match.groupValues[2]
            // Clamped so "#0 look" still runs once and "#5000 look" runs 1000 times; a digit run
            // too long for Int has already fallen back to 1.
            return Pair(count.coerceIn(1, 1000), actualCmd)
        }
        return Pair(1, cmd)
    }
    
    private fun substitute(text: String, captures: List<String>, vars: Map<String, String>, msdp: Map<String, String>): String {
        var result = text
        
        // %1, %2, etc. - capture groups
        captures.forEachIndexed { index, value ->
            result = result.replace("%${index + 1}", value)
        }
        
        // @msdp.variableName - MSDP variable substitution
        result = Regex("@msdp\\.([A-Za-z_][A-Za-z0-9_]*)").replace(result) { matchResult ->
            val varName = matchResult.groupValues[1]
            msdp[varName] ?: ""
        }
        
        // @variableName - user variable substitution
        result = Regex("@([A-Za-z_][A-Za-z0-9_]*)").replace(result) { matchResult ->
            val varName = matchResult.groupValues[1]
            vars[varName] ?: ""
        }
        
        return result
    }
    
    /**
     * The braced form allows a name with spaces and an empty value, e.g. "#var {target} {%1}" with
     * captures ["orc"] sets target to "orc"; the value is expanded once, at assignment.
     */
    private fun handleVar(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>) {
        // #var varname value  OR  #var {varname} {value}
        val (varName, varValue) = if (cmd.contains(Regex("#var\\s+\\{([^}]+)\\}\\s+\\{([^}]*)\\}"))) {
            val match = Regex("#var\\s+\\{([^}]+)\\}\\s+\\{([^}]*)\\}").find(cmd)
            if (match != null) {
                Pair(match.groupValues[1].trim(), match.groupValues[2].trim())
            } else Pair("", "")
        } else if (cmd.startsWith("#var ")) {
            // At most two pieces, so the value keeps its inner spaces; a name with no value gives
            // one piece and is ignored.
            val parts = cmd.substring(5).trim().split(Regex("\\s+"), 2)
            if (parts.size >= 2) Pair(parts[0], parts[1])
            else Pair("", "")
        } else Pair("", "")
        
        if (varName.isEmpty()) return
        
        val substitutedValue = substitute(varValue, captures, vars, msdp)
        vars[varName] = substitutedValue
    }
    
    private fun handleMath(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>) {
        // #math varname expression  OR  #math {varname} {expression}
        val (varName, expression) = if (cmd.contains(Regex("#math\\s+\\{([^}]+)\\}\\s+\\{([^}]+)\\}"))) {
            val match = Regex("#math\\s+\\{([^}]+)\\}\\s+\\{([^}]+)\\}").find(cmd)
            if (match != null) {
                Pair(match.groupValues[1].trim(), match.groupValues[2].trim())
            } else Pair("", "")
        } else if (cmd.startsWith("#math ")) {
            val parts = cmd.substring(6).trim().split(Regex("\\s+"), 2)
            if (parts.size >= 2) Pair(parts[0], parts[1])
            else Pair("", "")
        } else Pair("", "")
        
        if (varName.isEmpty()) return
        
        // Substitute variables in expression
        val substitutedExpr = substitute(expression, captures, vars, msdp)
        val result = evaluateExpression(substitutedExpr, vars)
        vars[varName] = result.toString()
    }
    
    private fun handleIf(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>,
                         sendFn: (String) -> Unit, noteFn: (String) -> Unit) {
        // #if {condition} {commands}
        val match = Regex("#if\\s+\\{([^}]+)\\}\\s+\\{([^}]*)\\}").find(cmd)
        if (match != null) {
            val condition = match.groupValues[1].trim()
            val commands = match.groupValues[2].trim()
            
            if (condition.isEmpty()) return
            
            val substitutedCond = substitute(condition, captures, vars, msdp)
            if (evaluateCondition(substitutedCond, vars)) {
                // Execute the commands (can be multiple separated by ;)
                val cmdList = commands.split(";").map { it.trim() }.filter { it.isNotEmpty() }
                for (c in cmdList) {
                    process(c, captures, vars, msdp, sendFn, noteFn)
                }
            }
        }
    }
    
    /**
     * Shows text locally through noteFn instead of sending it; an empty text, braced or plain,
     * produces nothing.
     */
    private fun handleNote(cmd: String, captures: List<String>, vars: MutableMap<String, String>, msdp: Map<String, String>,
                          noteFn: (String) -> Unit) {
        // #note text or #note {text with spaces}
        val text = if (cmd.contains(Regex("#note\\s+\\{([^}]*)\\}"))) {
            Regex("#note\\s+\\{([^}]*)\\}").find(cmd)?.groupValues?.get(1)?.trim() ?: ""
        } else if (cmd.startsWith("#note ")) {
            cmd.substring(6).trim()
        } else return
        
        if (text.isEmpty()) return
        
        val substitutedText = substitute(text, captures, vars, msdp)
        noteFn(substitutedText)
    }
    
    // Simple expression evaluator (supports +, -, *, /; parentheses are ignored)
    private fun evaluateExpression(expr: String, vars: Map<String, String>): Long {
        return try {
            val number = expr.toLongOrNull()
            if (number != null) return number
            
            val trimmed = expr.trim()
            
            // A single variable reference: @name
            if (trimmed.startsWith("@")) {
                val varName = trimmed.substring(1).takeWhile { it.isLetterOrDigit() || it == '_' }
                return vars[varName]?.toLongOrNull() ?: 0
            }
            
            // Flattening grouping means "(2+3)*4" becomes "2+3*4" and yields 14.
            parseArithmeticExpr(trimmed.replace("(", "").replace(")", ""), vars)
        } catch (e: Exception) {
            0
        }
    }
    
    // Addition and subtraction; multiplication/division terms are evaluated first
    private fun parseArithmeticExpr(expr: String, vars: Map<String, String>): Long {
        // Zero-width splits on both sides of + and - keep operators as their own tokens: "10-3+2"
        // gives 10, -, 3, +, 2, so the result runs 0+10, then 10-3=7, then 7+2=9; a leading "-5"
        // reads as 0-5.
        val addSubTokens = expr.split(Regex("(?<=[+-])|(?=[+-])"))
        var result = 0L
        var currentOp = '+'
        for (token in addSubTokens) {
            val trimmed = token.trim()
            if (trimmed.isEmpty()) continue
            if (trimmed.first() in "+-") {
                currentOp = trimmed.first()
                continue
            }
            val value = parseMulDivExpr(trimmed, vars)
            result = when (currentOp) {
                '+' -> result + value
                '-' -> result - value
                else -> result
            }
            currentOp = '+'
        }
        return result
    }
    
    // Multiplication and division; division by zero yields 0
    private fun parseMulDivExpr(expr: String, vars: Map<String, String>): Long {
        // Starts from 1 so the first factor passes through: "6/4*2" runs 1*6=6, 6/4=1 since Long
        // division truncates, then 1*2=2.
        val tokens = expr.split(Regex("(?<=[*/])|(?=[*/])"))
        var result = 1L
        var currentOp = '*'
        for (token in tokens) {
            val trimmed = token.trim()
            if (trimmed.isEmpty()) continue
            if (trimmed.first() in "*/") {
                currentOp = trimmed.first()
                continue
            }
            val value = parseAtom(trimmed, vars)
            result = when (currentOp) {
                '*' -> result * value
                '/' -> if (value != 0L) result / value else 0L
                else -> result
            }
            currentOp = '*'
        }
        return result
    }
    
    // A number or @variable; anything else counts as 0
    private fun parseAtom(atom: String, vars: Map<String, String>): Long {
        val trimmed = atom.trim()
        if (trimmed.isEmpty()) return 0
        if (trimmed.toLongOrNull() != null) return trimmed.toLong()
        if (trimmed.startsWith("@")) {
            val varName = trimmed.substring(1).takeWhile { it.isLetterOrDigit() || it == '_' }
            return vars[varName]?.toLongOrNull() ?: 0
        }
        return 0
    }
    
    // Evaluate condition like "@health < 50" or "@class == 5"
    private fun evaluateCondition(cond: String, vars: Map<String, String>): Boolean {
        return try {
            // Parse comparison operators: ==, !=, <=, >=
            val regex2 = Regex("([^<>=!]+)(>=|<=|==|!=)([^<>=!]+)")
            val match2 = regex2.find(cond)
            
            if (match2 != null) {
                val left = evaluateExpression(match2.groupValues[1].trim(), vars)
                val op = match2.groupValues[2]
                val right = evaluateExpression(match2.groupValues[3].trim(), vars)
                
                when (op) {
                    "==" -> left == right
                    "!=" -> left != right
                    "<=" -> left <= right
                    ">=" -> left >= right
                    else -> false
                }
            } else {
                // Try simple < or >
                val regex1 = Regex("([^<>]+)([<>])([^<>]+)")
                val match1 = regex1.find(cond)
                
                if (match1 != null) {
                    val left = evaluateExpression(match1.groupValues[1].trim(), vars)
                    val op = match1.groupValues[2]
                    val right = evaluateExpression(match1.groupValues[3].trim(), vars)
                    
                    when (op) {
                        "<" -> left < right
                        ">" -> left > right
                        else -> false
                    }
                } else false
            }
        } catch (e: Exception) {
            false
        }
    }
}
