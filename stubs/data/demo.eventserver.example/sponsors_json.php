[{"id":31,"name":"Acme Labs","slug":"acme-labs","booth":"Booth 101","premium":true},
{"id":32,"name":"Beta Instruments","slug":"beta-instruments","booth":"Booth 101","premium":false}]
