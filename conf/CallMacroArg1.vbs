' 引数を1つ持つマクロを呼び出すスクリプト
' 使い方: wscript CallMacroArg1.vbs <ブックのパス> <マクロ名> <引数>
Option Explicit

Dim excel, book
Set excel = CreateObject("Excel.Application")
excel.Visible = False
excel.DisplayAlerts = False

Set book = excel.Workbooks.Open(WScript.Arguments(0))
excel.Run "'" & book.Name & "'!" & WScript.Arguments(1), WScript.Arguments(2)
book.Save
book.Close False
excel.Quit
