[{"id":1,"slug":"education","name":"Education","parent":null},
{"id":2,"slug":"symposia","name":"Symposia","parent":null},
{"id":3,"slug":"poster","name":"Posters","parent":null},
{"id":4,"slug":"symposia_bio","name":"Biotechnology symposia","parent":"symposia"}]
